/*
 * Describes one table alteration as a table, an operation kind and an ordered list of operand
 * nodes. A statement is usually started with the table-only constructor and then made concrete by
 * add, drop, modify, comment or rename. Each of these returns a new instance built from the table
 * alone, so an operation already set on the receiver is not carried over.
 */
package fr.renrotor.fnh.querybuilder.nodes.ddlstatements;

import fr.renrotor.fnh.querybuilder.nodes.Column;
import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.nodes.statements.Query;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * an ALTER query
 */
public class AlterStatement extends Node implements Query {
  /**
   * Kind of alteration applied. It stays null on a statement made with the table-only constructor
   * until a builder method returns a new instance.
   */
  public enum Operation {
    ADD, DROP, MODIFY, RENAME, COMMENT
  }

  /**
   * the altered table
   */
  private Table table;
  /**
   * the kind of alteration applied
   */
  private Operation operation;
  /**
   * can be a Column or an Expression
   */
  private List<Node> altered = new ArrayList<>();

  /**
   * create a new ALTER query
   * @param table the altered table
   */
  public AlterStatement(Table table) {
    this.table = table;
  }
  /**
   * Stores the list reference itself. The builder methods pass fixed-size Arrays.asList lists, so
   * adding to or removing from getAltered afterwards throws UnsupportedOperationException.
   */
  public AlterStatement(Table table, Operation operation, List<Node> altered) {
    this.table = table;
    this.operation = operation;
    this.altered =altered;
  }
  public AlterStatement add(Column column) {
    return new AlterStatement(this.table, Operation.ADD, Arrays.asList(column));
  }

  public AlterStatement drop(Column column) {
    return new AlterStatement(this.table, Operation.DROP, Arrays.asList(column));
  }

  public AlterStatement modify(Column column) {
    return new AlterStatement(this.table, Operation.MODIFY, Arrays.asList(column));
  }

  /**
   * Operands are ordered column first, then the comment text wrapped by Expression.of. The
   * table-level overload below passes only the wrapped text.
   */
  public AlterStatement comment(Column column, String comment) {
    return new AlterStatement(this.table, Operation.COMMENT, Arrays.asList(column, Expression.of(comment)));
  }
  public AlterStatement comment(String comment) {
    return new AlterStatement(this.table, Operation.COMMENT, Arrays.asList(Expression.of(comment)));  }

  /**
   * Operands keep the argument order: the old column is at index 0 and the new column at index 1.
   * Renaming the table itself puts a single Table in the list instead.
   */
  public AlterStatement rename(Column oldColumn, Column newColumn) {
    return new AlterStatement(this.table, Operation.RENAME, Arrays.asList(oldColumn, newColumn));
  }

  public AlterStatement rename(Table newTable) {
    return new AlterStatement(this.table, Operation.RENAME, Arrays.asList(newTable));
  }

  /**
   * get table to modify
   * @return targeted table
   */
  public Table getTable() {
    return table;
  }

  /**
   * get operation to use
   * @return operation to use
   */
  public Operation getOperation() {
    return operation;
  }

  /**
   * get nodes to work with
   * @return nodes to work with
   */
  public List<Node> getAltered() {
    return altered;
  }

  @Override
  public StringBuffer accept(Visitor visitor) {
    return visitor.visit(this);
  }
}
