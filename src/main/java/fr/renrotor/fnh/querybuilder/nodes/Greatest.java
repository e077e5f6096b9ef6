/*
 * Builds a GREATEST call typed like its first argument; the list must not be empty, since get(0)
 * then throws, and an untyped first argument gives a null Type.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.List;

/**
 * Greatest function
 */
public class Greatest extends FunctionCall {

	public Greatest(final List<?> args) {
		super("GREATEST", args);
		typed(getArgs().get(0).getType());
	}

	@Override
	public StringBuffer accept(final Visitor visitor) {
		return visitor.visit(this);
	}
}
