/*
 * Builds a LOCATE call with two, three or four arguments, each converted to an expression in this
 * order: substring, string, optional start index, optional occurrence. The accessors read these
 * arguments back by position.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.nodes.ExpressionType.Type;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.Arrays;

public class Locate extends FunctionCall {

	public Locate(Object substring, Object string, Object startIndex) {
		super("LOCATE", Arrays.asList(Expression.of(substring),Expression.of(string),Expression.of(startIndex)));
		this.typed(Type.STRING);
	}	
	public Locate(Object substring, Object string) {
		super("LOCATE", Arrays.asList(Expression.of(substring), Expression.of(string)));
		this.typed(Type.STRING);
	}
	public Locate(Object substring, Object string, Object startIndex, Object occurence) {
		super("LOCATE", Arrays.asList(Expression.of(substring), Expression.of(string), Expression.of(startIndex), Expression.of(occurence)));
		this.typed(Type.STRING);
	}
	
	public Expression getSubString() {
		return this.getArgs().get(0);
	}
	
	public Expression getString() {
		return this.getArgs().get(1);
	}
	
	/**
	 * Index 2 exists only when a start index was given, so this needs the three- or four-argument
	 * constructor.
	 */
	public Expression getStartIndex() {
		return this.getArgs().get(2);
	}
	
	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}
	

}
