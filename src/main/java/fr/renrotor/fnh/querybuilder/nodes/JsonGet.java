/*
 * Reads a key from a JSON value. The source node goes to JsonNode unchanged and typed JSON, while
 * the key is converted by Expression.of, so a plain string becomes a Literal.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * Json retrieving operator
 */
public class JsonGet extends JsonNode {

	private Expression key;

	/**
	 * Constructor
	 * 
	 * @param node
	 * @param key
	 */
	public JsonGet(final Object node, final Object key) {
		super(node);
		this.key = of(key);
	}

	public Expression getKey() {
		return key;
	}

	@Override
	public StringBuffer accept(final Visitor visitor) {
		return visitor.visit(this);
	}
}
