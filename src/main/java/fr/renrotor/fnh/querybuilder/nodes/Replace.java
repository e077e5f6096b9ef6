/*
 * Builds a REPLACE call typed STRING with arguments in this order: the source string, the text to
 * find and its replacement, each converted to an expression.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.nodes.ExpressionType.Type;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.Arrays;

public class Replace extends FunctionCall{

	public Replace(Object string, Object oldString, Object newString) {
		super("REPLACE", Arrays.asList(Expression.of(string), Expression.of(oldString), Expression.of(newString)));
		this.typed(Type.STRING);
	}

	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}

}
