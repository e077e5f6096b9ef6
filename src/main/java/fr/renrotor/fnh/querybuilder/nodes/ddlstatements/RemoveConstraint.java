/*
 * Carries a column and the constraint to remove from it, mirroring AddConstraint field for field.
 * Only the visit overload chosen in accept tells the two apart.
 */
package fr.renrotor.fnh.querybuilder.nodes.ddlstatements;

import fr.renrotor.fnh.querybuilder.nodes.Column;
import fr.renrotor.fnh.querybuilder.nodes.Constraint;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.statements.Query;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * a statement removing a constraint
 */
public class RemoveConstraint extends Node implements Query {
  /**
   * Column the constraint is removed from, stored exactly as the constructor receives it, with no
   * null check.
   */
  private Column column;

  /**
   * removed constraint
   */
  private Constraint constraint;

  /**
   * create a removal of a constraint
   * @param column targeted column
   * @param constraint deleted constraint
   */
  public RemoveConstraint(Column column, Constraint constraint) {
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
   * get removed constraint
   * @return removed constraint
   */
  public Constraint getConstraint() {
    return constraint;
  }

  @Override
  public StringBuffer accept(Visitor visitor) {
    return visitor.visit(this);
  }
}
