package fr.renrotor.fnh.querybuilder.nodes.binaryoperators;

import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * class representing expression: left <= right
 */
public class LesserOrEqualOperator extends BinaryOperator {

    /**
     * constructor
     * @param left the left operand
     * @param right the right operand
     */
    public LesserOrEqualOperator(Object left, Object right) {
        // Both operands are wrapped; the result is always typed BOOLEAN.
        super(Expression.of(left),Expression.of(right));
        typed(ExpressionType.Type.BOOLEAN);
    }

    @Override
    public StringBuffer accept(Visitor visitor){
        return visitor.visit(this);
    }

}
