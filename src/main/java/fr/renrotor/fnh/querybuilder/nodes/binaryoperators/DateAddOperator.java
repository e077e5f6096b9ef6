package fr.renrotor.fnh.querybuilder.nodes.binaryoperators;

import fr.renrotor.fnh.querybuilder.nodes.DateSubPart;
import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * an add operation between a date/datetime and a number interpreted as an interval
 */
public class DateAddOperator extends BinaryOperator {

    private DateSubPart.Kind interval;

    /**
     * Constructor for a date + number operation where number is interpreted as an interval of days
     * @param date the date to change
     * @param number the number interpreted as an interval of days
     */
    public DateAddOperator(Object date, Object number) {
        // The interval defaults to DAY; for example, (d, 3) adds three days to d.
        this(date, number, DateSubPart.Kind.DAY);
    }

    /**
     * Constructor for a date + number operation
     * @param date the date to change
     * @param number the number we want to add to the date
     * @param interval the interval type we interpret the number as.
     */
    public DateAddOperator(Object date, Object number, DateSubPart.Kind interval) {
        super(Expression.of(date), Expression.of(number));
        // The result is DATETIME only when the date operand is DATETIME; every other operand type
        // gives DATE. This second Expression.of call is used only to read the type.
        if(Expression.of(date).getType() == ExpressionType.Type.DATETIME)
            typed(ExpressionType.Type.DATETIME);
        else
            typed(ExpressionType.Type.DATE);

        // The interval kind is kept for the visitor, which decides how the unit is written.
        this.interval = interval;
    }

    public DateSubPart.Kind getInterval() {
        return interval;
    }

    @Override
    public StringBuffer accept(Visitor visitor){
        return visitor.visit(this);
    }
}
