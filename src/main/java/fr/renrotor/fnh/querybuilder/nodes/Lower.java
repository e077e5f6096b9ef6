/*
 * Builds a LOWER call on one argument converted to an expression, and types the result STRING.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.nodes.ExpressionType.Type;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.Arrays;

public class Lower extends FunctionCall{

	public Lower(Object string) {
		super("LOWER", Arrays.asList(Expression.of(string)));
		this.typed(Type.STRING);
	}

	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}

}
