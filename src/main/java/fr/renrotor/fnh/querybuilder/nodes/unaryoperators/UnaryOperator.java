/*
 * Abstract base for one-operand expressions; subclasses shown here convert their argument with
 * Node.of before passing it, and getOperand returns it.
 */
package fr.renrotor.fnh.querybuilder.nodes.unaryoperators;

import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.Node;

public abstract class UnaryOperator extends Expression {

    private Node operand;
    public UnaryOperator ( Node operand) {
        this.operand = operand;
    }

    public Node getOperand () {
        return operand;
    }
}
