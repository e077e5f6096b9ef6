/*
 * Wraps a list of values as one expression node, converting each element with Expression.of at
 * construction so it holds only Expression elements; precedence() ranks it 13.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Wrapper for a list of expressions.
 */
public class ExpressionList extends Expression {

	private List<Expression> list;

	/**
	 * Constructor
	 * 
	 * @param list of expressions
	 */
	public ExpressionList(final List<?> list) {
		this.list = list.stream().map(Expression::of).collect(Collectors.toList());
	}

	/**
	 * Gets the list of expressions
	 * 
	 * @return
	 */
	public List<Expression> getList() {
		// Returns the stored list itself, so changes made through it show in the node.
		return list;
	}

	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}
}
