package fr.renrotor.fnh.querybuilder.nodes.binaryoperators;

import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * class representing expression: left ERE right
 */
public class RegexMatchOperator extends BinaryOperator {

    /**
     * constructor
     * @param string the string to match
     * @param regex the regex
     */
    public RegexMatchOperator(Object string, Object regex) {
        // The regex is wrapped as a plain operand and is not compiled or checked here.
        super(Expression.of(string),Expression.of(regex));
        typed(ExpressionType.Type.BOOLEAN);
    }

    @Override
    public StringBuffer accept(Visitor visitor){
        return visitor.visit(this);
    }

}
