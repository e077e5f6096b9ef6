/*
 * Builds a TRIM call on a single argument converted to an expression, and types the result STRING.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.nodes.ExpressionType.Type;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.Arrays;

public class Trim extends FunctionCall {

	public Trim(Object expression) {
		super("TRIM", Arrays.asList(Expression.of(expression)));
		this.typed(Type.STRING);
	}

	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}

}
