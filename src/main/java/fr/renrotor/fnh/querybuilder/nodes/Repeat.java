/*
 * Builds a REPEAT call typed STRING, whose first argument is the value to repeat and second the
 * repeat count, both converted to expressions.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.nodes.ExpressionType.Type;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.Arrays;

public class Repeat extends FunctionCall{

	public Repeat(Object toRepeat, Object n) {
		super("REPEAT", Arrays.asList(Expression.of(toRepeat), Expression.of(n)));
		this.typed(Type.STRING);
	}

	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}
}
