/*
 * Base of every query node: subclasses implement accept to render through a visitor. toSql takes a
 * visitor chosen from a connection, a visitor given directly, or a default ToSqlVisitor.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.Schema;
import fr.renrotor.fnh.querybuilder.visitors.ToSqlVisitor;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.sql.Connection;

public abstract class Node {

	public static Node of(Object node) {
		// Existing nodes pass through unchanged; anything else goes to Expression.of.
		if (node instanceof Node) {
			return (Node) node;
		}
		return Expression.of(node);
	}

	public abstract StringBuffer accept(Visitor visitor);
	
	public String toSql(Connection connection) {
		Visitor visitor = Schema.getVisitor(connection);
		return toSql(visitor);
	}
	
	public String toSql(Visitor visitor) {
		// Called before accept, so each render starts from a freshly initialised visitor buffer.
		visitor.initBuffer();
		return accept(visitor).toString();
	}
	
	public String toSql() {
		return toSql(new ToSqlVisitor());
	}
}
