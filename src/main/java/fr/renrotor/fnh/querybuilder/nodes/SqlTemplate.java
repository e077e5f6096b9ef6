/*
 * Carries raw SQL template text plus argument expressions, which the visitor combines when
 * rendering; no type is set.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SqlTemplate extends Expression{
	private String template;
	private List<Expression> args;
	
	
	public SqlTemplate(String template) {
		super();
		this.template = template;
		this.args = new ArrayList<>();
	}

	public SqlTemplate(String template, Object ...args) {
		super();
		this.template = template;
		// Each argument goes through Expression.of into a new mutable list. With no varargs the
		// list is empty, just as in the one-argument constructor.
		this.args = new ArrayList<>(Arrays.asList(args).stream().map(Expression::of).collect(Collectors.toList()));
	}

	public String getTemplate() {
		return template;
	}
	
	public List<Expression> getArgs() {
		return args;
	}

	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
}
