/*
 * Wraps an expression as a length node typed INTEGER, keeping the wrapped expression for the
 * visitor to render.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.nodes.ExpressionType.Type;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

public class Length extends Expression {

	private final Expression node;

	public Length(Expression node) {
		this.node = node;
		this.typed(Type.INTEGER);
	}
	
	public Expression getNode() {
		return node;
	}

	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}

}
