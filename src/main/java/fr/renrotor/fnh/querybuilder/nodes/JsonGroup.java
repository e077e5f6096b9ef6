/*
 * Aggregates a JsonNode into a JSON array or object, as asArray selects, with optional ordering
 * nodes. The wrapped node is stored both in JsonNode's field and here, so the overriding getNode
 * can return it as a JsonNode.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Json group
 */
public class JsonGroup extends JsonNode {

	private Boolean asArray;

	private JsonNode node;

	private List<Node> orders;

	/**
	 * Constructor
	 * 
	 * @param node
	 * @param asArray
	 */
	public JsonGroup(final JsonNode node, final Boolean asArray) {
		super(node);
		this.node = node;
		this.asArray = asArray;
		this.orders = new ArrayList<>();
	}

	/**
	 * Constructor specifying orders
	 * 
	 * @param node
	 * @param asArray
	 * @param orders
	 */
	public JsonGroup(final JsonNode node, final Boolean asArray, final List<Node> orders) {
		this(node, asArray);
		// Replaces the empty default list with the caller's list, kept by reference; a null list
		// stays null.
		this.orders = orders;
	}

	public Boolean asArray() {
		return asArray;
	}

	@Override
	public JsonNode getNode() {
		return node;
	}

	public List<Node> getOrders() {
		return orders;
	}

	@Override
	public StringBuffer accept(final Visitor visitor) {
		return visitor.visit(this);
	}
}
