/*
 * Wraps an expression as an ascending sort key. It extends Node rather than Expression, so it fits
 * only where a Node is expected.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

public class AscOrder extends Node {

    private Expression node;

    public AscOrder(Expression node) {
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
