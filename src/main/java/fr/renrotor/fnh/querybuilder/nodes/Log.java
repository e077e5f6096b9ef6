/*
 * Builds a LOG call typed NUMBER, with either just the number or the number followed by the base,
 * in that argument order.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.nodes.ExpressionType.Type;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.Arrays;

public class Log extends FunctionCall{

	public Log(Object number) {
		super("LOG", Arrays.asList(Expression.of(number)));
		this.typed(Type.NUMBER);
	}
	
	public Log(Object number, Object base) {
		super("LOG", Arrays.asList(Expression.of(number),Expression.of(base)));
		this.typed(Type.NUMBER);
	}

	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}

}
