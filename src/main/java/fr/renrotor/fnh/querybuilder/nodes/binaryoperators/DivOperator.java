package fr.renrotor.fnh.querybuilder.nodes.binaryoperators;

import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * class representing expression: left / right
 */
public class DivOperator extends BinaryOperator {

    /**
     * constructor
     * @param left the left operand
     * @param right the right operand
     */
    public DivOperator(Object left, Object right) {
        // Both operands are wrapped; the result is typed NUMBER, even when both operands are
        // integers.
        super(Expression.of(left),Expression.of(right));
        typed(ExpressionType.Type.NUMBER);
    }

    @Override
    public StringBuffer accept(Visitor visitor){
        return visitor.visit(this);
    }

}
