/*
 * Pairs a comment text with the node it applies to, which the two constructors limit to a Column
 * or a Table. The visitor called from accept must tell the two apart by the runtime type that
 * getCommented returns.
 */
package fr.renrotor.fnh.querybuilder.nodes.ddlstatements;

import fr.renrotor.fnh.querybuilder.nodes.Column;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.nodes.statements.Query;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * Comment Statement
 * eg: COMMENT ON TABLE users IS 'Users belong here.'
 */
public class CommentStatement extends Node implements Query {

  /**
   * the comment
   */
  private String comment;

  /**
   * the commented table or column
   */
  private Node commented;

  /**
   * comment a column
   * @param column    the column to comment
   * @param comment   the content of the comment
   */
  public CommentStatement(Column column, String comment) {
    // The text is kept as a plain String, not wrapped in an Expression as AlterStatement.comment
    // does, so how it is rendered is entirely up to the visitor.
    this.comment = comment;
    this.commented = column;
  }

  /**
   * comment a table
   * @param table   the table to comment
   * @param comment the content of the comment
   */
  public CommentStatement(Table table, String comment) {
    this.comment = comment;
    this.commented = table;
  }

  /**
   * get the used comment
   * @return the comment
   */
  public String getComment() {
    return comment;
  }

  /**
   * get the object beeing commented
   * @return the commented table or column
   */
  public Node getCommented() {
    return commented;
  }



  @Override
  public StringBuffer accept(Visitor visitor) {
    return visitor.visit(this);
  }
}
