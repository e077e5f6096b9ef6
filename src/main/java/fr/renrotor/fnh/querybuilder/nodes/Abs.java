/*
 * Builds an ABS call over a single argument converted with Expression.of, and marks the result
 * NUMBER whatever type the argument had.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.Arrays;

public class Abs extends FunctionCall {

    public Abs(Object number) {
        super("ABS", Arrays.asList(Expression.of(number)));
        typed(ExpressionType.Type.NUMBER);
    }

    @Override
    public StringBuffer accept(Visitor visitor) {
        return visitor.visit(this);
    }

}
