/*
 * Names one table to drop together with a boolean check flag. accept passes the node to the
 * visitor, which reads both values through getTable and isCheck.
 */
package fr.renrotor.fnh.querybuilder.nodes.ddlstatements;

import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.nodes.statements.Query;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * a simple DROP statement
 *
 */
public class DropStatement extends Node implements Query {

  /**
   * table to drop
   */
  private Table table;
  /**
   * False unless the two-argument constructor sets it; nothing in this class changes it
   * afterwards.
   */
  private boolean check = false;

  /**
   * drop a table
   * @param table table to drop
   */
  public DropStatement(Table table) {
    this.table = table;
  }
  public DropStatement(Table table, boolean check) {
    this.table = table;
    this.check = check;
  }


  /**
   * get the table to drop
   * @return table to drop
   */
  public Table getTable() {
    return table;
  }
  public boolean isCheck(){
    return this.check;
  }

  @Override
  public StringBuffer accept(Visitor visitor) {
    return visitor.visit(this);
  }
}
