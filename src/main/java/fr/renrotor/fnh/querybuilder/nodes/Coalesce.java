/*
 * Builds a COALESCE call whose type is copied from its first argument, so at least one argument is
 * required.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.List;

public class Coalesce extends FunctionCall {

    public Coalesce(List<?> args) {
        super("COALESCE", args);
        typed(getArgs().get(0).getType());
    }

    @Override
    public StringBuffer accept(Visitor visitor) {
        return visitor.visit(this);
    }

}
