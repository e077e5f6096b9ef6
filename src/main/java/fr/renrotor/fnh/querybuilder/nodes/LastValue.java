/*
 * Builds a LAST_VALUE window function node. The expression and the over clause's groups, orders
 * and frame go to the aggregate base. The nulls directive is kept alongside so the visitor can
 * render IGNORE or RESPECT NULLS.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.AggregateFunction;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.ArrayList;

public class LastValue extends AggregateFunction{
	private Expression node;
	/**
	 * Starts as RESPECT, but every shown constructor assigns it, and the shorter ones pass RESPECT
	 * explicitly.
	 */
	private NullsDirective nullsDirective = NullsDirective.RESPECT;
	
	public enum NullsDirective {
		IGNORE,RESPECT
	}

	public LastValue(Expression node, NullsDirective nullsDirective, OverClause overClause) {
		super("LAST_VALUE", node, overClause.getGroups(), overClause.getOrders(), overClause.getFrame());
		this.node = node;
		this.nullsDirective = nullsDirective;
	}
	public LastValue(Expression node, OverClause overClause) {
		this(node, NullsDirective.RESPECT,overClause);
	}
	public LastValue(Expression node) {
		// Without an over clause, an empty partition list and order list are used, and the
		// two-argument OverClause constructor leaves the frame empty.
		this(node, NullsDirective.RESPECT, new OverClause(new ArrayList<Expression>(), new ArrayList<Node>()));
	}

	public Expression getNode() {
		return node;
	}

	public NullsDirective getNullsDirective() {
		return nullsDirective;
	}

	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}

}
