/*
 * Models a DELETE as a target table, ordered join clauses, one WHERE predicate and an optional
 * RETURNING column list. Instances come from a SelectStatement, whose table, joins and predicate
 * are reused. returning then yields new copies, so the statement it is called on keeps its own
 * list and flag.
 */
package fr.renrotor.fnh.querybuilder.nodes.statements;

import fr.renrotor.fnh.querybuilder.nodes.Column;
import fr.renrotor.fnh.querybuilder.nodes.JoinClause;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * represent a DELETE query
 */
public class DeleteStatement extends Node implements Query {
  /**
   * target table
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
   * returning columns
   */
  private List<Column> returning = new ArrayList<>();
  /**
   * Set only by returning, even when it is called with no columns, so a true flag and an empty
   * list can coexist.
   */
  private boolean isReturning = false;

  /**
   * create a DELETE statement from a select statement
   * //TODO: should remove ?
   * @param query select statement
   */
  public DeleteStatement(SelectStatement query) {
    // Only the table, joins and WHERE predicate are taken over; the query's selected columns,
    // grouping, ordering, limits and WITH clauses are dropped. The join map's values are copied
    // into a new list in insertion order.
    this.from = query.getFrom();
    this.joins = new ArrayList<>(query.getJoins().values());
    this.where = query.getWhere();
  }

  /**
   * The join and returning lists are copied into new lists, so later additions on the copy never
   * reach the original. The table, the predicate and the clause nodes themselves are shared.
   */
  private DeleteStatement(DeleteStatement deleteStatement) {
    this.from = deleteStatement.from;
    this.joins = new ArrayList<>(deleteStatement.getJoins());
    this.where = deleteStatement.where;
    this.returning = new ArrayList<>(deleteStatement.returning);
    this.isReturning = deleteStatement.isReturning;
  }

  /**
   * get DELETE target
   * @return target to DELETE from
   */
  public Table getFrom() {
    return from;
  }

  /**
   * get JOIN clause
   * @return joins clause eg: INNER JOIN
   */
  public List<JoinClause> getJoins() {
    return joins;
  }

  /**
   * get where clause
   * @return where clause
   */
  public Node getWhere() {
    return where;
  }

  /**
   * get return columns
   * @return columns to return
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
   * @return DeleteStatement
   */
  public DeleteStatement returning(Column... node) {
    DeleteStatement res = new DeleteStatement(this);
    res.returning.addAll(Arrays.asList(node));
    res.isReturning = true;
    return res;
  }

  @Override
  public StringBuffer accept(Visitor visitor) {
    return visitor.visit(this);
  }
}
