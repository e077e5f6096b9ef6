/*
 * Holds one join of a query: the joined node, the join predicate and the join kind, all stored as
 * given and passed to a visitor. It extends Node, not Expression, so it has no type or precedence.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * Join clause Join kind are:
 * <ul>
 * <li>INNER : Inner join</li>
 * <li>LEFT : Left join</li>
 * <li>RIGHT : Right join</li>
 * <li>FULL : Full join</li>
 * <li>CROSS : Cross join</li>
 * </ul>
 */
public class JoinClause extends Node {

	public enum Kind {
		INNER, LEFT, RIGHT, FULL, CROSS
	}

	private Node table;

	private Expression predicate;

	private Kind kind;

	public JoinClause(final Node table, final Expression predicate, final Kind kind) {
		this.table = table;
		this.predicate = predicate;
		this.kind = kind;
	}

	public Node getTable() {
		return table;
	}

	public Expression getPredicate() {
		return predicate;
	}

	public Kind getKind() {
		return kind;
	}

	@Override
	public StringBuffer accept(final Visitor visitor) {
		return visitor.visit(this);
	}
}
