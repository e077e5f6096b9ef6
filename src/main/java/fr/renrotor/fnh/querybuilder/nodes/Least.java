/*
 * Builds a LEAST call and takes its result type from the first argument, so at least one argument
 * is required.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.List;

public class Least extends FunctionCall{

	public Least(List<?> args) {
		super("LEAST", args);
		typed(this.getArgs().get(0).getType());
	}

	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
}
