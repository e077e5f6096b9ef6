package fr.renrotor.fnh.querybuilder.nodes.binaryoperators;

import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionList;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.List;

/**
 * class representing expression: left NOT IN right
 * where right has type Expression list
 */
public class NotInOperator extends BinaryOperator {

    /**
     * constructor
     * @param left the left operand
     * @param right a list of values
     */
    public NotInOperator(Object left, List<?> right) {
        // The whole list becomes one ExpressionList node on the right side, so an empty list still
        // yields a list node.
        super(Expression.of(left), new ExpressionList(right));
        typed(ExpressionType.Type.BOOLEAN);
    }

    @Override
    public StringBuffer accept(Visitor visitor){
        return visitor.visit(this);
    }

}
