/*
 * Builds a FLOOR call on one argument converted by Expression.of, typed NUMBER; precedence() ranks
 * it 14 through FunctionCall.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.Arrays;

/**
 * Floor sql function
 */
public class Floor extends FunctionCall {

	/**
	 * Constructor
	 *
	 * @param number
	 */
	public Floor(final Object number) {
		super("FLOOR", Arrays.asList(Expression.of(number)));
		typed(ExpressionType.Type.NUMBER);
	}

	@Override
	public StringBuffer accept(final Visitor visitor) {
		return visitor.visit(this);
	}
}
