/*
 * Models an UPDATE as an ordered map of column names to new values, a target table, join clauses,
 * one WHERE predicate, named WITH queries and an optional RETURNING list. It is built from a
 * table, a table name or a SelectStatement. set then fills the assignments on the object itself,
 * while with and returning leave the receiver alone and return copies made by the copy
 * constructor. The visitor reads all parts through the getters.
 */
package fr.renrotor.fnh.querybuilder.nodes.statements;

import fr.renrotor.fnh.querybuilder.nodes.Column;
import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.JoinClause;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * represent an UPDATE Statement
 */
public class UpdateStatement extends Node implements Query {
  /**
   * columns to update and their new values
   */
  private Map<String, Expression> values = new LinkedHashMap<>();
  /**
   * the table to update
   */
  private Table from;
  /**
   * joins clause eg: INNER JOIN
   */
  private List<JoinClause> joins = new ArrayList<>();
  /**
   * where clause
   */
  private Node where = null;

  /**
   * WITH clause (list of statements)
   */
  private LinkedHashMap<String, SelectStatement> ctes = new LinkedHashMap<>();

  /**
   * returning columns
   */
  private List<Column> returning = new ArrayList<>();
  /**
   * Becomes true only through returning, even when that is called with an empty column list.
   */
  private boolean isReturning = false;

  /**
   * create an UPDATE statements
   *
   * @param from table to update
   */
  public UpdateStatement(Table from) {
    this.from = from;
  }

  /**
   * Wraps the name in a new Table; joins, WHERE and WITH stay empty.
   */
  public UpdateStatement(String from) {
    this.from = new Table(from);
  }

  /**
   * create an UPDATE statement from a SELECT statement
   *
   * @param q a SELECT statement //TODO: should remove ?
   */
  public UpdateStatement(SelectStatement q) {
    // Only the query's table, joins, WHERE and WITH clauses are taken. Selects, grouping, ordering
    // and limits are ignored, and no assignments exist yet.
    this.from = q.getFrom();
    this.joins = new ArrayList<>(q.getJoins().values());
    this.where = q.getWhere();
    this.ctes = new LinkedHashMap<>(q.getCtes());
  }

  /**
   * Each collection becomes a new container, so set, with or returning on the copy never change
   * the source. The table, the predicate and the nodes inside the collections are shared.
   */
  public UpdateStatement(UpdateStatement q) {
    this.from = q.getFrom();
    this.joins = new ArrayList<>(q.getJoins());
    this.where = q.getWhere();
    this.ctes = new LinkedHashMap<>(q.getCtes());
    this.values = new LinkedHashMap<>(q.getValues());
    this.returning = new ArrayList<>(q.getReturning());
    this.isReturning = q.isReturning();
  }

  /**
   * get new values map
   *
   * @return new values map
   */
  public Map<String, Expression> getValues() {
    return values;
  }

  /**
   * get table to update
   *
   * @return table to update
   */
  public Table getFrom() {
    return from;
  }

  /**
   * get list of JOIN clasue
   *
   * @return list of JOIN clause
   */
  public List<JoinClause> getJoins() {
    return joins;
  }

  /**
   * get the WHERE clause
   *
   * @return the WHERE clause
   */
  public Node getWhere() {
    return where;
  }

  /**
   * get return columns
   *
   * @return columns to return
   */
  public List<Column> getReturning() {
    return returning;
  }

  /**
   * whether columns are returned
   *
   * @return true if a RETURNING clause is set
   */
  public boolean isReturning() {
    return isReturning;
  }

  /**
   * set the value of an column
   *
   * @param column the column where set
   * @param value  the value to set
   * @return the UpdateStatement
   */
  public UpdateStatement set(String column, Object value) {
    // Mutates and returns this instance. The LinkedHashMap keeps assignments in first-set order,
    // and setting the same column again replaces its value in place:
    // set("a",1).set("b",2).set("a",3) yields a=3, b=2.
    this.values.put(column, Expression.of(value));
    return this;
  }

  /**
   * return the list of WITH clauses
   *
   * @return the list of WITH clause , if there are no WITH clause -> empty map
   */
  public LinkedHashMap<String, SelectStatement> getCtes() {
    return ctes;
  }

  /**
   * add a new WITH clause
   *
   * @param name     the name of the WITH clause (eg: "temp")
   * @param cteQuery SelectStatement that described the query
   * @return the new UpdateStatement (leaves the original UpdateStatement unmodified)
   */
  public UpdateStatement with(String name, SelectStatement cteQuery) {
    UpdateStatement res = new UpdateStatement(this);
    // A repeated name replaces its earlier query but keeps its position in the map.
    res.getCtes().put(name, cteQuery);
    return res;
  }

  /**
   * add column to return
   *
   * @param node returned columns
   * @return UpdateStatement
   */
  public UpdateStatement returning(Column... node) {
    UpdateStatement res = new UpdateStatement(this);
    res.returning.addAll(Arrays.asList(node));
    res.isReturning = true;
    return res;
  }

  @Override
  public StringBuffer accept(Visitor visitor) {
    return visitor.visit(this);
  }
}
