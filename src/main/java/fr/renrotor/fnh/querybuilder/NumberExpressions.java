/*
 * Static factories for numeric nodes: arithmetic, comparisons, math functions, aggregates,
 * greatest/least and number formatting. The arithmetic, comparison and math helpers hand their raw
 * Object arguments straight to node constructors. The aggregates first pass the value through
 * Expression.of. Calls are independent and share no state, so nodes can be nested and mixed with
 * other helpers, e.g. div(sum(a), count(b)) using Expressions.count.
 */
package fr.renrotor.fnh.querybuilder;

import fr.renrotor.fnh.querybuilder.nodes.Abs;
import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.Floor;
import fr.renrotor.fnh.querybuilder.nodes.Format;
import fr.renrotor.fnh.querybuilder.nodes.Greatest;
import fr.renrotor.fnh.querybuilder.nodes.Least;
import fr.renrotor.fnh.querybuilder.nodes.Log;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.Pow;
import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.AverageFunction;
import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.MaximumFunction;
import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.MinimumFunction;
import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.SumFunction;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.AddOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.DivOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.GreaterOrEqualOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.GreaterThanOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.LesserOrEqualOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.LesserThanOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.MulOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.SubOperator;

import java.util.Arrays;
import java.util.List;

/**
 * This class contains helpers to use number expressions
 */
public class NumberExpressions {

  /**
   * Left and right stay in the order given, so sub(a, b) and sub(b, a) build different nodes. The
   * same holds for div.
   */
  public static Expression add(Object left, Object right) {
    return new AddOperator(left, right);
  }

  public static Expression sub(Object left, Object right) {
    return new SubOperator(left, right);
  }

  public static Expression mul(Object left, Object right) {
    return new MulOperator(left, right);
  }

  public static Expression div(Object left, Object right) {
    return new DivOperator(left, right);
  }

  public static Expression abs(Object expression) {
    return new Abs(expression);
  }

  /**
   * The second argument goes to Pow unchanged in the exponent position.
   */
  public static Expression pow(Object expression, Object exposant) {
    return new Pow(expression, exposant);
  }

  /**
   * The one-argument form passes no base. log10 below is just log with the Integer 10 autoboxed as
   * base, so log10(x) builds the same node as log(x, 10).
   */
  public static Expression log(Object expression) {
    return new Log(expression);
  }

  public static Expression log(Object expression, Object base) {
    return new Log(expression, base);
  }

  public static Expression log10(Object expression) {
    return new Log(expression, 10);
  }

  public static Expression floor(Object expression) {
    return new Floor(expression);
  }

  /**
   * lt, lteq, gt and gteq each wrap left and right in one comparison node without reordering, so
   * gt(a, b) is never rewritten as lt(b, a).
   */
  public static Expression lt(Object left, Object right) {
    return new LesserThanOperator(left, right);
  }

  public static Expression lteq(Object left, Object right) {
    return new LesserOrEqualOperator(left, right);
  }

  public static Expression gt(Object left, Object right) {
    return new GreaterThanOperator(left, right);
  }

  public static Expression gteq(Object left, Object right) {
    return new GreaterOrEqualOperator(left, right);
  }

  public static Expression sum(Object expression) {
    return new SumFunction(Expression.of(expression));
  }


  /**
   * The grouped aggregate forms accept wildcard lists, so a List of any Expression or Node subtype
   * can be passed directly. Expressions.count, by contrast, needs exactly List<Expression> and
   * List<Node>. The lists go to the node unchanged, and only the aggregated value is converted
   * through Expression.of.
   */
  public static Expression sum(Object expression, List<? extends Expression> groups, List<? extends Node> orders) {
    return new SumFunction(Expression.of(expression), groups, orders);
  }

  public static Expression average(Object expression) {
    return new AverageFunction(Expression.of(expression));
  }


  public static Expression average(Object expression, List<? extends Expression> groups, List<? extends Node> orders) {
    return new AverageFunction(Expression.of(expression), groups, orders);
  }

  public static Expression min(Object expression) {
    return new MinimumFunction(Expression.of(expression));
  }


  public static Expression min(Object expression, List<? extends Expression> groups, List<? extends Node> orders) {
    return new MinimumFunction(Expression.of(expression), groups, orders);
  }

  public static Expression max(Object expression) {
    return new MaximumFunction(Expression.of(expression));
  }


  public static Expression max(Object expression, List<? extends Expression> groups, List<? extends Node> orders) {
    return new MaximumFunction(Expression.of(expression), groups, orders);
  }

  /**
   * The varargs array is wrapped with Arrays.asList, giving a fixed-size list backed by that
   * array. For example, greatest(a, b, c) passes a three-element list, and greatest() with no
   * arguments passes an empty list. least follows the same path.
   */
  public static Expression greatest(Object... expressions) {
    return new Greatest(Arrays.asList(expressions));
  }

  public static Expression least(Object... expressions) {
    return new Least(Arrays.asList(expressions));
  }

  /**
   * decimalPlaces and locale are Strings forwarded unchanged to Format. The two-argument form
   * passes no locale.
   */
  public static Expression format(Object expression, String decimalPlaces) {
    return new Format(expression, decimalPlaces);
  }

  public static Expression format(Object expression, String decimalPlaces, String locale) {
    return new Format(expression, decimalPlaces, locale);
  }
}
