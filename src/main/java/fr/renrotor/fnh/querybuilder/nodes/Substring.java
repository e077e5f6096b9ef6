/*
 * Builds a SUBSTRING call typed STRING from the string, a start index and an optional length. The
 * accessors read the arguments back by position.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.nodes.ExpressionType.Type;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.Arrays;

public class Substring extends FunctionCall {

	public Substring(Object node, Object startIndex, Object length) {
		super("SUBSTRING", Arrays.asList(Expression.of(node),Expression.of(startIndex),Expression.of(length)));
		this.typed(Type.STRING);
	}

	public Substring(Object node, Object startIndex) {
		super("SUBSTRING", Arrays.asList(Expression.of(node),Expression.of(startIndex)));
		this.typed(Type.STRING);
	}
	
	public Expression getNode() {
		return this.getArgs().get(0);
	}
	
	public Expression getStartIndex() {
		return this.getArgs().get(1);
	}
	
	/**
	 * Index 2 holds the length only when the three-argument constructor was used.
	 */
	public Expression length() {
		return this.getArgs().get(2);
	}
	
	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}

}
