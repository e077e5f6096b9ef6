package fr.renrotor.fnh.querybuilder.nodes.unaryoperators;

import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * This class represents the « Not Predicate » operator that is also used to represent
 * expressions.
 */
public class NotOperator extends UnaryOperator {

	/**
	 * Any object is accepted here; Node.of yields the Node held as the operand.
	 */
	public NotOperator (Object operand) {
		super(Node.of(operand));
	}
	
	@Override
	public StringBuffer accept(Visitor v) {
		return v.visit(this);
	}
}
