/*
 * Builds a REGEXP_SUBSTR call typed STRING, passing the varargs list unchanged to the
 * function-call base.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.nodes.ExpressionType.Type;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.Arrays;

public class RegexSubStrFunction extends FunctionCall{

	public RegexSubStrFunction(Object ...args) {
		super("REGEXP_SUBSTR", Arrays.asList(args));
		this.typed(Type.STRING);
	}
	
	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}
}
