/*
 * Static factories that wrap their operands in AND, OR and NOT operator nodes and keep no state,
 * so nested calls build the logical tree directly, e.g. and(a, or(b, not(c))).
 */
package fr.renrotor.fnh.querybuilder;

import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.AndOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.OrOperator;
import fr.renrotor.fnh.querybuilder.nodes.unaryoperators.NotOperator;

/**
 * This class contains helpers to create logical expressions
 */
public class BooleanExpressions {


  public static Expression and(Object left, Object right) {
    return new AndOperator(left, right);
  }

  public static Expression or(Object left, Object right) {
    return new OrOperator(left, right);
  }

  public static Expression not(Object operand) {
    return new NotOperator(operand);
  }
}
