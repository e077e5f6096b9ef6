/*
 * Builds a CONCAT call over the given arguments and types the result as STRING, regardless of
 * argument types.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.List;

public class ConcatFunction extends FunctionCall {

    public ConcatFunction(List<?> args) {
        super("CONCAT", args);
        typed(ExpressionType.Type.STRING);
    }

    @Override
    public StringBuffer accept(Visitor visitor) {
        return visitor.visit(this);
    }

}
