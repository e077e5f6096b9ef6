package fr.renrotor.fnh.querybuilder.nodes.unaryoperators;

import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * This class represents the « Is Null Predicate » operator that is also used to represent
 * expressions.
 */
public class IsNullOperator extends UnaryOperator {

	public IsNullOperator (Object operand) {
		super(Node.of(operand));
	}
	
	/**
	 * This call resolves to the visitor's visit overload for IsNullOperator, so each node type is
	 * rendered by its own method.
	 */
	@Override
	public StringBuffer accept(Visitor v) {
		return v.visit(this);
	}
	
}
