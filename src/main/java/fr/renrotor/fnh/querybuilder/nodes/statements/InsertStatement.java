/*
 * Models an INSERT into one table: column names as strings, rows of values wrapped as Expression
 * nodes, an optional RETURNING list and a conflict-ignoring flag. Values can be given at
 * construction or later through set, which replaces columns and rows on the same object. returning
 * and ignoringConflict instead leave the receiver untouched and return a modified copy made by the
 * private copy constructor. The visitor reads everything through the getters.
 */
package fr.renrotor.fnh.querybuilder.nodes.statements;

import fr.renrotor.fnh.querybuilder.nodes.Column;
import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * represent an INSERT Statement
 */
public class InsertStatement extends Node implements Query {

  /**
   * values to INSERT
   */
  private List<List<Expression>> values = new ArrayList<>();

  /**
   * columns where put the values
   */
  private List<String> columns = new ArrayList<>();
  /**
   * table to insert
   */
  private Table table;

  /**
   * returning columns
   */
  private List<Column> returning = new ArrayList<>();
  /**
   * Turned on only through ignoringConflict, and read by the visitor through ignoredConflict.
   */
  private boolean ignoreConflict = false;

  private boolean isReturning = false;

  /**
   * The column, row and returning lists become new outer lists, but each row list and every
   * Expression and Column inside it is shared with the source.
   */
  private InsertStatement(InsertStatement insertStatement) {
    table = insertStatement.getTable();
    columns = new ArrayList<>(insertStatement.getColumns());
    values = new ArrayList<>(insertStatement.getValues());
    returning = new ArrayList<>(insertStatement.getReturning());
    isReturning = insertStatement.isReturning;
    ignoreConflict = insertStatement.ignoreConflict;
  }

  /**
   * create an INSERT statement
   * @param into target table
   */
  public InsertStatement(Table into) {
    table = into;
  }

  /**
   * create an INSERT statement with values
   * @param into target table
   * @param columns list of columns where puts values
   * @param values list of values
   */
  public InsertStatement(Table into, List<String> columns, List<List<?>> values) {
    // Columns are kept as the caller's list, while each cell of each row goes through
    // Expression.of. For example, rows [1, "a"] and [2, "b"] become two rows of two Expression
    // nodes each. Stream.toList makes both the outer list and every row list unmodifiable.
    this.table = into;
    this.columns = columns;
    this.values = values.stream().map(row -> row.stream().map(Expression::of).toList()).toList();
  }

  /**
   * create an INSERT statement with table name and list of values
   * @param into target table
   * @param columns list of columns where puts values
   * @param values list of values
   */
  public InsertStatement(String into, List<String> columns, List<List<?>> values) {
    this(new Table(into), columns, values);
  }

  /**
   * get list of values to INSERT
   * @return list of values to INSERT
   */
  public List<List<Expression>> getValues() {
    return values;
  }

  /**
   * get list of column where put the values
   * @return list of column where put the values
   */
  public List<String> getColumns() {
    return columns;
  }

  /**
   * get the target table
   * @return a table
   */
  public Table getTable() {
    return table;
  }

  /**
   * set the columns and values
   * @param columns columns where put the values
   * @param values values to put
   * @return the insert
   */
  public InsertStatement set(List<String> columns, List<List<?>> values) {
    // Unlike returning and ignoringConflict, this changes the current object and returns it, so
    // any other holder of this instance sees the new columns and rows.
    this.columns = columns;
    this.values = values.stream().map(row -> row.stream().map(Expression::of).toList()).toList();
    return this;
  }

  /**
   * get returned columns
   * @return the returned columns
   */
  public List<Column> getReturning() {
    return returning;
  }

  /**
   * whether columns are returned
   * @return true if a RETURNING clause is set
   */
  public boolean isReturning() {
    return isReturning;
  }

  /**
   * add column to return
   * @param node returned columns
   * @return InsertStatement
   */
  public InsertStatement returning(Column... node) {
    InsertStatement res = new InsertStatement(this);
    res.returning.addAll(Arrays.asList(node));
    res.isReturning = true;
    return res;
  }

  public boolean ignoredConflict() {
    return this.ignoreConflict;
  }

  public InsertStatement ignoringConflict() {
    InsertStatement res = new InsertStatement(this);
    res.ignoreConflict = true;
    return res;
  }



  @Override
  public StringBuffer accept(Visitor visitor) {
    return visitor.visit(this);
  }
}
