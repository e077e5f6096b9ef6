/*
 * Describes a duration between two dates given as strings, measured in a DateSubPart.Kind unit.
 * The unit is DAY when the two-argument constructor is used, and no expression type is set.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

public class DateDuration extends Expression {

    private String from;
    private String to;
    private DateSubPart.Kind datePart = DateSubPart.Kind.DAY;

    public DateDuration(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public DateDuration(String from, String to, DateSubPart.Kind datePart) {
        this.from = from;
        this.to = to;
        this.datePart = datePart;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public DateSubPart.Kind getDatePart() {
        return datePart;
    }

    @Override
    public StringBuffer accept(Visitor visitor) {
        return visitor.visit(this);
    }

}
