package fr.renrotor.fnh.querybuilder.nodes.unaryoperators;

import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * This class represents the « Is not Null Predicate » operator that is also used to represent
 * expressions.
 */
public class IsNotNullOperator extends UnaryOperator {

	/**
	 * Any operand object is accepted; Node.of converts it into the Node the superclass stores.
	 */
	public IsNotNullOperator (Object operand) {
		super(Node.of(operand));
	}
	
	@Override
	public StringBuffer accept(Visitor v) {
		return v.visit(this);
	}
}
