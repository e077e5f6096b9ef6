/*
 * Represents a JSON set operation on a target node. It converts the key and value arguments to
 * expressions and hands rendering to the visitor.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

public class JsonSet extends JsonNode{
	private Expression key;
	private Expression value;
	
	public JsonSet(Object node, Object key, Object value) {
		super(node);
		this.key = Expression.of(key);
		this.value = Expression.of(value);
	}

	public Expression getKey() {
		return key;
	}

	public Expression getValue() {
		return value;
	}

	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
}
