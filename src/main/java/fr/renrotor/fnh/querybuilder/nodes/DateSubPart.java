/*
 * Extracts one part of a date expression, chosen by Kind. The only constructor types the result as
 * INTEGER, so WEEKDAY or SECOND produces an integer just as YEAR does.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * Extract part of a date
 */
public class DateSubPart extends Expression {

    private Expression date;

    public enum Kind {
        YEAR,
        MONTH,
        WEEK,
        DAY,
        WEEKDAY,
        HOUR,
        MINUTE,
        SECOND
    }

    private Kind kind;

    public DateSubPart(Expression date, Kind kind) {
        this.date = date;
        this.kind = kind;
        typed(ExpressionType.Type.INTEGER);
    }

    public Kind getKind() {
        return kind;
    }

    public Expression getDate() {
        return date;
    }

    @Override
    public StringBuffer accept(Visitor visitor) {
        return visitor.visit(this);
    }

}
