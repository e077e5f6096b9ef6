/*
 * Calls a function by the given name with the given arguments; this constructor sets no result
 * type.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.List;

public class NamedFunction extends FunctionCall{

	public NamedFunction(String id, List<?> args) {
		super(id, args);
	}

	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}

}
