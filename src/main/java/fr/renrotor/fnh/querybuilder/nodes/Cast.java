/*
 * Wraps an expression with a target type. The constructor records that type both as castingType
 * and as the node's own expression type, so type checks see the result type of the cast.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

public class Cast extends Expression {

    private Expression node;
    private ExpressionType.Type castingType;

    public Cast(Expression node, ExpressionType.Type type) {
        this.node = node;
        this.castingType = type;
        typed(type);
    }

    @Override
    public StringBuffer accept(Visitor visitor) {
        return visitor.visit(this);
    }

    public Expression getNode() {
        return node;
    }

    public ExpressionType.Type getCastingType() {
        return castingType;
    }

}
