/*
 * Builds a REGEX_INSTR call typed STRING. Unlike the fixed-arity nodes here, it hands the varargs
 * to the function-call base as given rather than running them through Expression.of.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.nodes.ExpressionType.Type;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.Arrays;

public class RegexInstrFunction extends FunctionCall{

	public RegexInstrFunction(Object ...args) {
		super("REGEX_INSTR", Arrays.asList(args));
		this.typed(Type.STRING);
	}
	
	public enum RETURN_OPTION
	{
		FIRST_CHARACTER, FOLLOWING_CHARACTER
	}
	
	private RETURN_OPTION returnOption = RETURN_OPTION.FIRST_CHARACTER;
	
	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}
}
