package fr.renrotor.fnh.querybuilder.nodes.unaryoperators;

import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * This class represents the « Grouping » operator that is also used to represent
 * expressions.
 */
public class Grouping extends UnaryOperator {

	public Grouping (Object operand) {
		super(Node.of(operand));
	}
	
	/**
	 * Passing this as a Grouping makes the visitor pick its Grouping overload of visit.
	 */
	@Override
	public StringBuffer accept(Visitor v) {
		return v.visit(this);
	}
}
