package fr.renrotor.fnh.querybuilder.nodes.binaryoperators;

import fr.renrotor.fnh.querybuilder.nodes.Expression;

/**
 * Base class for expressions with a left and a right operand
 */
public abstract class BinaryOperator extends Expression {

    private Expression left;
    private Expression right;

    public BinaryOperator(Expression left, Expression right) {
        this.left = left;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }
}
