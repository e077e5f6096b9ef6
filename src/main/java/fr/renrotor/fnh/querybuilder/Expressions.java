/*
 * Static factories for general query nodes: equality tests, counts and group concatenation, CASE,
 * concatenation, repetition, unions, JSON values and first/last window values. Most helpers wrap
 * their arguments directly in a node. The count, groupConcat and caseNode helpers first pass the
 * raw argument through Expression.of, so any Object can be given there. No state is kept between
 * calls.
 */
package fr.renrotor.fnh.querybuilder;

import fr.renrotor.fnh.querybuilder.nodes.Case;
import fr.renrotor.fnh.querybuilder.nodes.ConcatFunction;
import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.FirstValue;
import fr.renrotor.fnh.querybuilder.nodes.JsonNode;
import fr.renrotor.fnh.querybuilder.nodes.LastValue;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.OverClause;
import fr.renrotor.fnh.querybuilder.nodes.Repeat;
import fr.renrotor.fnh.querybuilder.nodes.Union;
import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.CountFunction;
import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.GroupConcatFunction;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.EqualityOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.NotEqualityOperator;
import fr.renrotor.fnh.querybuilder.nodes.statements.Query;
import fr.renrotor.fnh.querybuilder.nodes.unaryoperators.IsNotNullOperator;
import fr.renrotor.fnh.querybuilder.nodes.unaryoperators.IsNullOperator;

import java.util.List;

/**
 * This class contains helpers to create common expressions
 */
public class Expressions {


  /**
   * A null right operand switches to an IS NULL test, matching SQL, where comparing with NULL
   * through = never yields true. For example, eq(col, null) yields IsNullOperator(col), while
   * eq(col, 5) yields EqualityOperator(col, 5). Only right is checked, so eq(null, col) still
   * builds an EqualityOperator.
   */
  public static Expression eq(Object left, Object right) {
    if (right == null)
      return new IsNullOperator(left);
    return new EqualityOperator(left, right);
  }


  /**
   * Same null rule as eq: notEq(col, null) builds IsNotNullOperator(col), and any non-null right
   * operand gives NotEqualityOperator.
   */
  public static Expression notEq(Object left, Object right) {
    if (right == null)
      return new IsNotNullOperator(left);
    return new NotEqualityOperator(left, right);
  }


  public static Expression count(Object expression) {
    return new CountFunction(Expression.of(expression));
  }


  /**
   * The groups and orders lists are handed to CountFunction as given and must be exactly
   * List<Expression> and List<Node>. Only the counted value goes through Expression.of.
   */
  public static Expression count(Object expression, List<Expression> groups, List<Node> orders) {
    return new CountFunction(Expression.of(expression), groups, orders);
  }


  /**
   * Returns the concrete Case type rather than Expression, so callers keep access to Case's own
   * members while building branches. The one-argument form wraps its operand with Expression.of
   * first.
   */
  public static Case caseNode() {
    return new Case();
  }


  public static Case caseNode(Object node) {
    return new Case(Expression.of(node));
  }


  public static Expression groupConcat(Object expression, String separator) {
    return new GroupConcatFunction(Expression.of(expression), separator);
  }


  public static Expression groupConcat(Object expression, String separator, List<Expression> groupBy, List<Node> orderBy) {
    return new GroupConcatFunction(Expression.of(expression), separator, groupBy, orderBy);
  }


  /**
   * Accepts a list of any element type and passes it straight to ConcatFunction without converting
   * the elements.
   */
  public static Expression concat(List<?> expressions) {
    return new ConcatFunction(expressions);
  }


  public static Expression union(List<Query> queries) {
    return new Union(queries);
  }


  /**
   * Differs from union only by the leading true argument given to Union.
   */
  public static Expression unionAll(List<Query> queries) {
    return new Union(true, queries);
  }


  public static Expression repeat(Object str, Object value) {
    return new Repeat(str, value);
  }

  public static JsonNode json(Object value) {
    return new JsonNode(value);
  }

  /**
   * The FirstValue and LastValue helpers mirror each other. Each has three overloads: the full
   * form, one without the nulls directive, and one without the OverClause as well. All return the
   * concrete node types.
   */
  public static FirstValue firstValue(Expression expression, FirstValue.NullsDirective nullsDirective, OverClause over) {
    return new FirstValue(expression, nullsDirective, over);
  }

  public static FirstValue firstValue(Expression expression, OverClause over) {
    return new FirstValue(expression, over);
  }

  public static FirstValue firstValue(Expression expression) {
    return new FirstValue(expression);
  }

  public static LastValue lastValue(Expression expression, LastValue.NullsDirective nullsDirective, OverClause over) {
    return new LastValue(expression, nullsDirective, over);
  }

  public static LastValue lastValue(Expression expression, OverClause over) {
    return new LastValue(expression, over);
  }

  public static LastValue lastValue(Expression expression) {
    return new LastValue(expression);
  }
}
