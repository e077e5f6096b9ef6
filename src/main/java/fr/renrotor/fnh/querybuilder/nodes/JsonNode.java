/*
 * Wraps any value as a JSON-typed expression and offers group builders that put it in a JsonGroup.
 * The value is stored raw, without Expression.of, so getNode may return a node or a plain object;
 * precedence() gives this class and its subclasses 0.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.List;

/**
 * Wrapper for a json value
 */
public class JsonNode extends Expression {

	private Object node;

	/**
	 * Constructor
	 * 
	 * @param node
	 */
	public JsonNode(final Object node) {
		this.node = node;
		typed(ExpressionType.Type.JSON);
	}

	public Object getNode() {
		return node;
	}

	/**
	 * Groups current json into a list
	 * 
	 * @return
	 */
	public JsonGroup group() {
		return group(true);
	}

	/**
	 * Groups json into a list or a map depending on the given value
	 * 
	 * @param asArray whether the grouping should be done into a list
	 * @return
	 */
	public JsonGroup group(final Boolean asArray) {
		return new JsonGroup(this, asArray);
	}

	/**
	 * Groups into a list or a map with ordered values
	 *
	 * @param asArray
	 * @return
	 */
	public JsonGroup group(final Boolean asArray, List<Node> orders) {
		// The orders list is handed to JsonGroup by reference, not copied.
		return new JsonGroup(this, asArray, orders);
	}

	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}
}
