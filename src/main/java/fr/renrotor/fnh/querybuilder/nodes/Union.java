/*
 * Combines several queries into a UNION, or into UNION ALL when the flag is true. The query list
 * is kept as passed, not copied.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.AliasOperator;
import fr.renrotor.fnh.querybuilder.nodes.statements.Query;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.List;

public class Union extends Expression {
	
	private final List<Query> queries;
	private final Boolean all;

	/**
	 * Without the flag the union defaults to plain UNION.
	 */
	public Union(List<Query> queries) {
		this.queries = queries;
		this.all = false;
	}
	
	public Union(Boolean all, List<Query> queries) {
		this.queries = queries;
		this.all = all;
	}
	
	public List<Query> getQueries(){
		return this.queries;
	}
	
	public Boolean isUnionAll() {
		return all;
	}

	@Override
	public AliasOperator as(String alias) {
		return new AliasOperator(this, alias);
	}

	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}

}
