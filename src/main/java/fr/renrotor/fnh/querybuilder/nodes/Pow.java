/*
 * Builds a POW call typed NUMBER, with the base as the first argument and the exponent as the
 * second, both converted to expressions.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.nodes.ExpressionType.Type;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.Arrays;

public class Pow extends FunctionCall{
	
	public Pow(Object base, Object exponent) {
		super("POW", Arrays.asList(Expression.of(base), Expression.of(exponent)));
		this.typed(Type.NUMBER);
	}

	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}
}
