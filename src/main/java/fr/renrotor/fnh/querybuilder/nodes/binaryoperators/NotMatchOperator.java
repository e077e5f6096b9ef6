package fr.renrotor.fnh.querybuilder.nodes.binaryoperators;

import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * class representing expression: left NOT LIKE right
 */
public class NotMatchOperator extends BinaryOperator {

    /**
     * constructor
     * @param left the left operand
     * @param right the right operand
     */
    public NotMatchOperator(Object left, Object right) {
        // The pattern is wrapped like any other operand and is not checked here.
        super(Expression.of(left),Expression.of(right));
        typed(ExpressionType.Type.BOOLEAN);
    }

    @Override
    public StringBuffer accept(Visitor visitor){
        return visitor.visit(this);
    }

}
