/*
 * Holds a column and the constraint to add to it as one immutable pair. The class builds no SQL
 * itself: accept hands the node to the visitor's visit overload for AddConstraint, which reads
 * both parts through the getters.
 */
package fr.renrotor.fnh.querybuilder.nodes.ddlstatements;

import fr.renrotor.fnh.querybuilder.nodes.Column;
import fr.renrotor.fnh.querybuilder.nodes.Constraint;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.statements.Query;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * an "ALTER table ADD CONSTRAINT" statement
 */
public class AddConstraint extends Node implements Query {
  /**
   * targeted column
   */
  private Column column;

  /**
   * added constraint
   */
  private Constraint constraint;

  /**
   * create an addition of a constraint
   * @param column targeted column
   * @param constraint added constraint
   */
  public AddConstraint(Column column, Constraint constraint) {
    // Both references are stored as given, with no null check, so a null column or constraint
    // reaches the visitor unchanged.
    this.column = column;
    this.constraint = constraint;
  }

  /**
   * get targeted column
   * @return targeted column
   */
  public Column getColumn() {
    return column;
  }

  /**
   * get added constraint
   * @return added constraint
   */
  public Constraint getConstraint() {
    return constraint;
  }

  @Override
  public StringBuffer accept(Visitor visitor) {
    return visitor.visit(this);
  }
}
