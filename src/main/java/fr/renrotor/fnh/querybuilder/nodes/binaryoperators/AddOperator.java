package fr.renrotor.fnh.querybuilder.nodes.binaryoperators;

import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * class representing expression: left + right
 */
public class AddOperator extends BinaryOperator {

    /**
     * constructor
     * @param left the left operand
     * @param right the right operand
     */
    public AddOperator(Object left, Object right) {
        // Both operands go through Expression.of, so raw values such as numbers or strings are
        // accepted as well as nodes.
        super(Expression.of(left),Expression.of(right));
        // Always typed NUMBER, whatever the operand types.
        typed(ExpressionType.Type.NUMBER);
    }

    @Override
    public StringBuffer accept(Visitor visitor){
        return visitor.visit(this);
    }

}
