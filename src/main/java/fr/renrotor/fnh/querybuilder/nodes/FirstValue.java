/*
 * Models the FIRST_VALUE window function. It hands the function name, the value and the over
 * clause's groups, orders and frame to AggregateFunction, and keeps the value and a nulls
 * directive for visitors. When no over clause is given, one with empty group and order lists is
 * built.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.AggregateFunction;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.ArrayList;

/**
 * FIRST_VALUE window function
 */
public class FirstValue extends AggregateFunction {

	/**
	 * Whether to ignore or respects null values
	 */
	public enum NullsDirective {
		IGNORE, RESPECT;
	}

	private Expression node;

	private NullsDirective nullsDirective = NullsDirective.RESPECT;

	public FirstValue(final Expression node, final NullsDirective nullsDirective, final OverClause overClause) {
		super("FIRST_VALUE", node, overClause.getGroups(), overClause.getOrders(), overClause.getFrame());
		this.node = node;
		// Replaces the RESPECT field default; a null directive passed here stays null.
		this.nullsDirective = nullsDirective;
	}

	public FirstValue(final Expression node, final OverClause overClause) {
		this(node, NullsDirective.RESPECT, overClause);
	}

	public FirstValue(final Expression node) {
		this(node, NullsDirective.RESPECT, new OverClause(new ArrayList<>(), new ArrayList<>()));
	}

	public Expression getNode() {
		return node;
	}

	public NullsDirective getNullsDirective() {
		return nullsDirective;
	}

	@Override
	public StringBuffer accept(final Visitor visitor) {
		return visitor.visit(this);
	}
}
