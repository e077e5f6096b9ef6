/*
 * Provides the common base for query expression nodes: it holds an optional ExpressionType and
 * offers fluent builders that wrap this expression in operator, function, ordering, alias and CASE
 * nodes, each returning a new node except typed, which changes this one. Plain Java values given
 * to the builders become expressions through of, which other nodes also call. A static table built
 * once at class load ranks the operator classes, and precedence() reads a node's rank from it.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.nodes.Case.When;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType.Type;
import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.CountFunction;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.AddOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.AliasOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.AndOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.DivOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.EqualityOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.GreaterOrEqualOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.GreaterThanOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.InOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.LesserOrEqualOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.LesserThanOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.MatchOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.MulOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.NotEqualityOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.NotInOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.OrOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.SubOperator;
import fr.renrotor.fnh.querybuilder.nodes.unaryoperators.Grouping;
import fr.renrotor.fnh.querybuilder.nodes.unaryoperators.IsNotNullOperator;
import fr.renrotor.fnh.querybuilder.nodes.unaryoperators.IsNullOperator;
import fr.renrotor.fnh.querybuilder.nodes.unaryoperators.NotOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for expressions
 */
public abstract class Expression extends Node {

	/**
	 * Null until setType or typed is called; getType then returns null.
	 */
	protected ExpressionType expressionType;

	/**
	 * Operators precedences
	 */
	private static Map<Class, Integer> precedence = computePrecedence();

	/**
	 * Computes expression operators precedence
	 * 
	 * @return
	 */
	private static Map<Class, Integer> computePrecedence() {
		// Groups run from tightest to loosest binding: every class in one inner list shares a
		// rank, and the outer order fixes the ranking, so moving a class between lists changes its
		// rank.
		List<List<Class>> prec = Arrays.asList(Arrays.asList(Cast.class, FunctionCall.class, Literal.class, SqlTemplate.class),
				Arrays.asList(ExpressionList.class), Arrays.asList(Column.class),
				Arrays.asList(MulOperator.class, DivOperator.class),
				Arrays.asList(AddOperator.class, SubOperator.class), Arrays.asList(IsNullOperator.class, IsNotNullOperator.class),
				Arrays.asList(InOperator.class, NotInOperator.class), Arrays.asList(MatchOperator.class),
				Arrays.asList(LesserOrEqualOperator.class, LesserThanOperator.class, GreaterOrEqualOperator.class,
						GreaterThanOperator.class),
				Arrays.asList(EqualityOperator.class, NotEqualityOperator.class), Arrays.asList(NotOperator.class),
				Arrays.asList(AndOperator.class), Arrays.asList(OrOperator.class), Arrays.asList(AliasOperator.class));
		Map<Class, Integer> result = new HashMap<>();
		// Ranks count down from the number of groups. With 14 groups, Cast, FunctionCall, Literal
		// and SqlTemplate get 14, ExpressionList 13, Column 12, MulOperator and DivOperator 11,
		// and so on down to AliasOperator at 1, which leaves 0 free for classes not listed.
		Integer cpt = prec.size();
		for (List<Class> l : prec) {
			for (Class c : l) {
				// A class listed in two groups would keep the rank of the later, lower group,
				// because put overwrites.
				result.put(c, cpt);
			}
			cpt--;
		}
		return result;
	}

	/**
	 * Gets the expression type
	 * 
	 * @return
	 */
	public Type getType() {
		// Returns only the enum; size, precision and the other options stay in the ExpressionType.
		return expressionType == null ? null : expressionType.getType();
	}

	/**
	 * Sets the expression type
	 * 
	 * @param expressionType
	 */
	public void setType(final ExpressionType expressionType) {
		this.expressionType = expressionType;
	}

	/**
	 * Sets the expression type for a chained calls
	 * 
	 * @param type
	 * @return
	 */
	public Expression typed(Type type) {
		// Builds a fresh ExpressionType with no options, so any size or precision set earlier
		// through setType is dropped; returns this for chaining.
		setType(new ExpressionType(type));
		return this;
	}

	/**
	 * Converts a given node to an expression. If the node is itself an expression, the node is returned, otherwise a
	 * literal wrapping the node is returned
	 * 
	 * @param node
	 * @return
	 */
	public static Expression of(final Object node) {
		// Any Node is returned as is after a cast; every other value, null included, becomes a
		// Literal, so builders accept raw values and nodes alike.
		if (node instanceof Node) {
			return (Expression) node;
		}
		return new Literal(node);
	}

	/**
	 * Performs a grouping on the given node
	 * 
	 * @param node
	 * @return
	 */
	public static Expression grouping(Object node) {
		return new Grouping(node);
	}

	/**
	 * Builds an equality operator with a given node
	 * 
	 * @param other
	 * @return
	 */
	public Expression eq(final Object other) {
		// A null argument builds IS NULL rather than an equality with null: col.eq(null) gives
		// IsNullOperator(col).
		if (other == null) {
			return new IsNullOperator(this);
		}
		return new EqualityOperator(this, other);
	}

	/**
	 * Builds a not equal operator with a given node
	 * 
	 * @param other
	 * @return
	 */
	public Expression notEq(final Object other) {
		// Mirrors eq: a null argument gives IsNotNullOperator.
		if (other == null) {
			return new IsNotNullOperator(this);
		}
		return new NotEqualityOperator(this, other);
	}

	/**
	 * Builds a in operator with a given node
	 * 
	 * @param others
	 * @return
	 */
	public Expression in(Object... others) {
		// Keeps the varargs order; a call with no arguments reaches the empty-list case of the
		// List overload.
		return in(Arrays.asList(others));
	}

	/**
	 * Builds a in operator with a given list
	 * 
	 * @param others
	 * @return
	 */
	public Expression in(List<?> others) {
		// An empty list yields the constant comparison 1 = 0, which no row satisfies, and this
		// expression is not used at all; no IN node with zero values is ever built.
		if (others.isEmpty()) {
			return new EqualityOperator(1, 0);
		}
		return new InOperator(this, others);
	}

	/**
	 * Builds a notin operator with a given node
	 * 
	 * @param others
	 * @return
	 */
	public Expression notIn(Object... others) {
		return notIn(Arrays.asList(others));
	}

	/**
	 * Builds a notIn operator with a given list
	 * 
	 * @param others
	 * @return
	 */
	public Expression notIn(List<?> others) {
		// An empty exclusion list yields 1 = 1, which every row satisfies; this expression is
		// dropped.
		if (others.isEmpty()) {
			return new EqualityOperator(1, 1);
		}
		return new NotInOperator(this, others);
	}

	/**
	 * Builds a count aggregate function. Equivalent to <code>new CountFunction(expression)</code>
	 * 
	 * @return
	 */
	public Expression count() {
		return new CountFunction(this);
	}

	/**
	 * Builds a coalesce function call. Equivalent to <code>new Coalesce(this, node0, node1, ...)</code>
	 * 
	 * @param args
	 * @return
	 */
	public Expression coalesce(final Object... args) {
		return coalesce(Arrays.asList(args));
	}

	/**
	 * Builds a coalesce function call. Equivalent to <code>new Coalesce(this, node0, node1, ...)</code>
	 * 
	 * @param args
	 * @return
	 */
	public Expression coalesce(final List<?> args) {
		// This expression goes first, then args in order: x.coalesce(a, b) gives Coalesce(x, a,
		// b).
		List<Object> l = new ArrayList<>();
		l.add(this);
		l.addAll(args);
		return new Coalesce(l);
	}

	/**
	 * Builds a cast operator. Equivalent to <code>new Cast(expression, type)</code>
	 * 
	 * @param type
	 * @return
	 */
	public Expression cast(final Type type) {
		return new Cast(this, type);
	}

	/**
	 * Builds an ordering with the expression in ascending order. Equivalent to <code>new AscOrder(expression)</code>
	 * 
	 * @return
	 */
	public AscOrder asc() {
		return new AscOrder(this);
	}

	/**
	 * Builds an ordering with the expression in descending order. Equivalent to
	 * <code>new DescOrder(expression)</code>
	 * 
	 * @return
	 */
	public DescOrder desc() {
		return new DescOrder(this);
	}

	/**
	 * Builds an alias operator. Equivalent to <code>new AliasOperator(expression, alias)</code>
	 * 
	 * @param alias
	 * @return
	 */
	public AliasOperator as(final String alias) {
		return new AliasOperator(this, alias);
	}

	/**
	 * Makes a case expression
	 * 
	 * @param when
	 * @return
	 */
	public When when(final Object when) {
		// Starts a Case on this expression and opens its first branch; the caller gets the When
		// branch builder, not the Case.
		return new Case(this).when(when);
	}

	/**
	 * Returns the precedence of this expression, looked up by its class or its direct superclass, 0 if unknown
	 * 
	 * @return
	 */
	public Integer precedence() {
		// Tries the exact class first, then only the direct superclass. Floor finds 14 through
		// FunctionCall, but a class two levels below a listed one gets 0, as do JsonNode and its
		// subclasses.
		Integer result = precedence.get(this.getClass());
		if (result == null) {
			result = precedence.get(this.getClass().getSuperclass());
		}
		if (result == null) {
			// 0 lies below every listed rank, the lowest of which is AliasOperator's 1.
			result = 0;
		}
		return result;
	}
}
