/*
 * Wraps a query expression for an existence test. The node sets no type and exposes only the
 * query, through getQuery.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

public class Exists extends Expression {

    private Expression query;

    public Exists(Expression query) {
        this.query = query;
    }

    public Expression getQuery() {
        return query;
    }

    @Override
    public StringBuffer accept(Visitor visitor) {
        // The overload of visit is chosen by the static type of this, so each node class overrides
        // accept to reach its own visit method.
        return visitor.visit(this);
    }

}
