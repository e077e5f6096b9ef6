/*
 * Wraps an expression as a descending sort key. Like AscOrder, it extends Node rather than
 * Expression.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

public class DescOrder extends Node {

    private Expression node;

    public DescOrder(Expression node) {
        this.node = node;
    }

    public Expression getNode() {
        return node;
    }

    @Override
    public StringBuffer accept(Visitor visitor) {
        return visitor.visit(this);
    }

}
