package fr.renrotor.fnh.querybuilder.nodes.binaryoperators;

import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * class representing expression: left AS 'right'
 */
public class AliasOperator extends BinaryOperator {

    /**
     * constructor
     * @param left the left operand
     * @param right the right operand
     */
    public AliasOperator(Expression left, String right) {
        // Only the alias name is wrapped; the left side must already be an expression node.
        super(left,Expression.of(right));
    }

    @Override
    public StringBuffer accept(Visitor visitor){
        return visitor.visit(this);
    }

}
