/*
 * Serves as the base for SQL function nodes: it keeps the function name and converts each argument
 * with Expression.of into a new list, so subclasses may pass raw values; precedence() ranks its
 * direct subclasses 14.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Function call wrapper
 */
public abstract class FunctionCall extends Expression {

	private String id;

	private List<Expression> args;

	/**
	 * Constructor
	 *
	 * @param id
	 * @param args
	 */
	public FunctionCall(final String id, final List<?> args) {
		this.id = id;
		this.args = args.stream().map(Expression::of).collect(Collectors.toList());
	}

	/**
	 * Returns the function id
	 *
	 * @return
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the function arguments
	 *
	 * @return
	 */
	public List<Expression> getArgs() {
		return args;
	}
}
