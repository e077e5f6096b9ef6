/*
 * Builds a SELECT in copy-on-change style: every clause method copies the statement, changes the
 * copy and returns it, so one base query can be reused to derive others. The state covers selected
 * nodes, DISTINCT, the FROM node, joins ordered and keyed by alias or table name, WHERE and HAVING
 * combined with AND, grouping, ordering, LIMIT, OFFSET and named WITH queries. The same object can
 * become an UPDATE or DELETE reusing its table, joins and predicate, be rendered by a visitor, or
 * run over a JDBC Connection to return rows as lists or maps.
 */
package fr.renrotor.fnh.querybuilder.nodes.statements;

import fr.renrotor.fnh.querybuilder.BooleanExpressions;
import fr.renrotor.fnh.querybuilder.nodes.Exists;
import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.JoinClause;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.AliasOperator;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * represent a SELECT Statement
 */
public class SelectStatement extends Expression implements Query {
  /**
   * columns and expressions to select
   */
  private List<Node> selects = new ArrayList<>();

  /**
   * should add DISTINCT
   */
  private Boolean distinct = false;

  /**
   * Node returned by FROM (most of the time it is a Table)
   */
  private Node fromNode;

  /**
   * only table currently handled in from clause
   */
  //TODO: rename to fromTable ?
  private Table from;

  /**
   * sequence of Join clause (to preserve order), keyed by alias or table name
   */
  private Map<String, JoinClause> joins = new LinkedHashMap<>();

  /**
   * the WHERE clause can only contains one predicate
   */
  private Node where = null;

  /**
   * columns to group
   */
  private List<Node> groups = new ArrayList<>();

  /**
   * condition to use with group by
   */
  private Node having = null;

  /**
   * list of column and sorting clause to order the result
   */
  private List<Node> orders = new ArrayList<>();

  /**
   * LIMIT clause (number of rows to select)
   */
  private Integer limit = null;

  /**
   * OFFSET clause ( defines from which row to select)
   */
  private Integer offset = null;

  /**
   * WITH clause (list of statements)
   */
  private Map<String, SelectStatement> ctes = new LinkedHashMap<>();

  /**
   * create a SELECT statement to really Table
   *
   * @param from table to select
   */
  public SelectStatement(Table from) {
    // fromNode and from point at the same Table here; the two fields differ only when the FROM is
    // an alias.
    this.from = from;
    this.fromNode = from;
  }

  public SelectStatement(String from) {
    this.from = new Table(from);
    this.fromNode = this.from;
  }

  /**
   * For an alias, fromNode keeps the whole AliasOperator for rendering, while from becomes a new
   * Table named by the alias's right side as text. For example, with a right side printing as u,
   * getFrom returns a Table named u.
   */
  public SelectStatement(AliasOperator alias) {
    this.fromNode = alias;
    this.from = new Table(alias.getRight().toString());
  }

  /**
   * create a new SelectStatement from an older
   *
   * @param q old SelectStatement
   */
  public SelectStatement(SelectStatement q) {
    // Lists and maps are copied into new containers, so clause methods on the copy never change
    // the source. The nodes inside them, the predicates and the WITH queries are shared.
    this.selects = new ArrayList<>(q.getSelects());
    this.distinct = q.isDistinct();
    this.from = q.getFrom();
    this.fromNode = q.getFromNode();
    this.joins = new LinkedHashMap<>(q.getJoins());
    this.where = q.getWhere();
    this.groups = new ArrayList<>(q.getGroups());
    this.having = q.getHaving();
    this.orders = new ArrayList<>(q.getOrders());
    this.limit = q.getLimit();
    this.offset = q.getOffset();
    this.ctes = new LinkedHashMap<>(q.getCtes());
  }

  /**
   * get columns to select
   *
   * @return columns to select
   */
  public List<Node> getSelects() {
    return this.selects;
  }

  /**
   * get DISTINCT modifier
   *
   * @return DISTINCT modifier
   */
  public Boolean isDistinct() {
    return distinct;
  }

  /**
   * get targeted table
   *
   * @return targeted table
   */
  public Table getFrom() {
    return from;
  }

  /**
   * get list of Join Clause
   *
   * @return list of Join Clause
   */
  public Map<String, JoinClause> getJoins() {
    return joins;
  }

  /**
   * get where condition
   *
   * @return where condition
   */
  public Node getWhere() {
    return where;
  }

  /**
   * get columns to Group By
   *
   * @return columns to Group By
   */
  public List<Node> getGroups() {
    return this.groups;
  }

  /**
   * get conditions to use with Group By
   *
   * @return conditions
   */
  public Node getHaving() {
    return having;
  }

  /**
   * get ORDER BY clause columns
   *
   * @return ORDER BY clause columns
   */
  public List<Node> getOrders() {
    return orders;
  }

  /**
   * get LIMIT clause
   *
   * @return LIMIT clause
   */
  public Integer getLimit() {
    return limit;
  }

  /**
   * get OFFSET clause
   *
   * @return OFFSET clause
   */
  public Integer getOffset() {
    return offset;
  }

  /**
   * add columns to select
   *
   * @param node columns to select
   * @return SelectStatement
   */

  public SelectStatement select(Node... node) {
    // Appends to whatever is already selected; call reset("select") first to replace the list.
    SelectStatement res = new SelectStatement(this);
    res.getSelects().addAll(Arrays.asList(node));
    return res;
  }

  /**
   * add DISTINCT to selection
   *
   * @return new SelectStatement
   */
  public SelectStatement distinct() {
    SelectStatement res = new SelectStatement(this);
    res.distinct = true;
    return res;
  }

  /**
   * change from clause
   *
   * @param table table to select
   * @return SelectStatement
   */
  public SelectStatement from(Table table) {
    // Both FROM fields are replaced together so they stay in step; joins and all other clauses are
    // kept.
    SelectStatement res = new SelectStatement(this);
    res.fromNode = table;
    res.from = table;
    return res;
  }

  public SelectStatement from(AliasOperator alias) {
    SelectStatement res = new SelectStatement(this);
    res.fromNode = alias;
    res.from = new Table(alias.getRight().toString());
    return res;
  }

  /**
   * add JOIN clause
   *
   * @param table     table to join
   * @param predicate Join predicate
   * @return SelectStatement
   */
  public SelectStatement join(Node table, Expression predicate) {
    return join(table, predicate, JoinClause.Kind.INNER);
  }

  /**
   * add JOIN clause
   *
   * @param table     table to join
   * @param predicate Join predicate
   * @param kind      join kind
   * @return SelectStatement
   */
  public SelectStatement join(Node table, Expression predicate, JoinClause.Kind kind) {
    // The join key is the table's alias, falling back to its name, or the right side's text for an
    // AliasOperator; any other node type fails the cast. If the key already exists, the new clause
    // is dropped and the first one kept: joining a Table named orders twice keeps only the first
    // predicate and kind. The LinkedHashMap keeps joins in the order they were first added.
    SelectStatement res = new SelectStatement(this);
    String key;
    if (table instanceof Table) {
      key = ((Table) table).getAlias();
      if (key == null) {
        key = ((Table) table).getName();
      }
    } else {
      key = ((AliasOperator) table).getRight().toString();
    }
    if (!res.getJoins().containsKey(key)) {
      res.getJoins().put(key, new JoinClause(table, predicate, kind));
    }
    return res;
  }

  public SelectStatement innerJoin(Node table, Expression predicate) {
    return join(table, predicate);
  }

  public SelectStatement leftJoin(Node table, Expression predicate) {
    return join(table, predicate, JoinClause.Kind.LEFT);
  }

  public SelectStatement rightJoin(Node table, Expression predicate) {
    return join(table, predicate, JoinClause.Kind.RIGHT);
  }

  public SelectStatement fullJoin(Node table, Expression predicate) {
    return join(table, predicate, JoinClause.Kind.FULL);
  }

  public SelectStatement crossJoin(Node table) {
    // Passes a null predicate, so a CROSS join carries no condition for the visitor to render.
    return join(table, null, JoinClause.Kind.CROSS);
  }

  /**
   * Add where condition
   *
   * @param predicate condition
   * @return SelectStatement
   */
  public SelectStatement where(Node predicate) {
    // A null predicate returns this same object without copying, which lets merge pass an absent
    // WHERE straight through.
    if (predicate == null) {
      return this;
    }
    SelectStatement res = new SelectStatement(this);
    if (res.getWhere() == null) {
      res.where = predicate;
    } else {
      // A second call ANDs the new predicate onto the existing one instead of replacing it:
      // where(a) then where(b) stores and(a, b).
      res.where = BooleanExpressions.and(res.getWhere(), predicate);
    }
    return res;
  }

  /**
   * add GROUP BY clause
   *
   * @param node columns to group
   * @return SelectStatement
   */
  public SelectStatement group(Node... node) {
    SelectStatement res = new SelectStatement(this);
    res.getGroups().addAll(Arrays.asList(node));
    return res;
  }

  /**
   * add HAVING clause
   *
   * @param predicate having clauses
   * @return SelectStatement
   */
  public SelectStatement having(Node predicate) {
    // HAVING predicates accumulate the same way: having(a) then having(b) stores and(a, b), and a
    // null predicate returns this, so merge passes an absent HAVING through.
    if (predicate == null) {
      return this;
    }
    SelectStatement res = new SelectStatement(this);
    if (res.getHaving() == null) {
      res.having = predicate;
    } else {
      res.having = BooleanExpressions.and(res.getHaving(), predicate);
    }
    return res;
  }

  /**
   * add ORDER BY clauses
   *
   * @param node columns to order plus direction
   * @return SelectStatement
   */
  public SelectStatement order(Node... node) {
    SelectStatement res = new SelectStatement(this);
    res.getOrders().addAll(Arrays.asList(node));
    return res;
  }

  /**
   * set LIMIT clause
   *
   * @param n values to put in LIMIT clause
   * @return SelectStatement
   */
  public SelectStatement limit(Integer n) {
    // A null argument clears the clause, the same as reset("limit"); offset below behaves alike.
    SelectStatement res = new SelectStatement(this);
    res.limit = n;
    return res;
  }

  /**
   * set OFFSET clause
   *
   * @param n values to put in OFFSET clause
   * @return SelectStatement
   */
  public SelectStatement offset(Integer n) {
    SelectStatement res = new SelectStatement(this);
    res.offset = n;
    return res;
  }

  /**
   * reset the given clause
   *
   * @param clause clause to reset
   * @return SelectStatement
   */
  public SelectStatement reset(String clause) {
    SelectStatement res = new SelectStatement(this);
    // Clause names are matched exactly and case-sensitively. An unknown name returns an unchanged
    // copy, and DISTINCT, FROM and WITH cannot be reset this way.
    switch (clause) {
      case "select":
        res.selects = new ArrayList<>();
        break;
      case "where":
        res.where = null;
        break;
      case "join":
        res.joins = new LinkedHashMap<>();
        break;
      case "group":
        res.groups = new ArrayList<>();
        break;
      case "having":
        res.having = null;
        break;
      case "order":
        res.orders = new ArrayList<>();
        break;
      case "limit":
        res.limit = null;
        break;
      case "offset":
        res.offset = null;
        break;
      default:
        break;
    }
    return res;
  }

  /**
   * merge statement
   *
   * @param statement statement to merge
   * @return SelectStatement
   */
  public SelectStatement merge(SelectStatement statement) {
    // Starts from a copy with the other statement's selects appended. It then re-adds that
    // statement's joins through join, so keys already present here win, ANDs its WHERE and HAVING
    // onto these, and appends its groups and orders. The other statement's FROM, DISTINCT, LIMIT,
    // OFFSET and WITH clauses are not taken over.
    SelectStatement res = select(statement.getSelects().toArray(new Node[0]));
    for (JoinClause jc : statement.getJoins().values()) {
      res = res.join(jc.getTable(), jc.getPredicate(), jc.getKind());
    }
    res = res.where(statement.getWhere());
    res = res.group(statement.getGroups().toArray(new Expression[0]));
    res = res.having(statement.getHaving());
    res = res.order(statement.getOrders().toArray(new Node[0]));

    return res;
  }

  /**
   * create an EXIST clause from SelectStatement
   *
   * @return Exist clause
   */
  public Expression exists() {
    // The Exists node holds this very instance, not a copy.
    return new Exists(this);
  }

  /**
   * convert SelectStatement to UPDATE statement
   *
   * @param values new values to put
   * @return UpdateStatement
   */
  public UpdateStatement toUpdateStatement(Map<String, ?> values) {
    // The UPDATE takes this query's table, joins, WHERE and WITH clauses. Each map entry then
    // becomes an assignment through UpdateStatement.set, in the map's iteration order.
    UpdateStatement res = new UpdateStatement(this);
    for (Map.Entry<String, ?> entry : values.entrySet()) {
      res.set(entry.getKey(), Expression.of(entry.getValue()));
    }
    return res;
  }

  public UpdateStatement toUpdateStatement() {
    return new UpdateStatement(this);
  }

  public DeleteStatement toDeleteStatement() {
    // The DELETE keeps only this query's table, joins and WHERE predicate.
    return new DeleteStatement(this);
  }

  /**
   * excecute the query and get result in array
   *
   * @param c database connection
   * @return result as array
   * @throws SQLException sql error ?
   */
  public List<List<Object>> getArrayResult(Connection c) throws SQLException {
    PreparedStatement s = null;
    ResultSet rs = null;
    List<List<Object>> res = new ArrayList<>();
    try {
      // The SQL text comes from toSql(c) and is executed without binding any parameters.
      s = c.prepareStatement(toSql(c));
      rs = s.executeQuery();
      // JDBC columns are numbered from 1, so the loop runs from 1 to the count and each row
      // becomes a list in column order.
      int rowLength = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        List<Object> row = new ArrayList<>();
        for (int i = 1; i <= rowLength; i++) {
          row.add(rs.getObject(i));
        }
        res.add(row);
      }
    } finally {
      // The result set is closed before the statement, and both are closed even when preparing or
      // reading throws. The null checks cover a failure before either object was created.
      if (rs != null) {
        rs.close();
      }
      if (s != null) {
        s.close();
      }
    }
    return res;
  }

  /**
   * excecute the query and get result in maps
   *
   * @param c database connection
   * @return result as list of maps keyed by column label
   * @throws SQLException sql error ?
   */
  public List<Map<String, Object>> getMapResult(Connection c) throws SQLException {
    PreparedStatement s = null;
    ResultSet rs = null;
    List<Map<String, Object>> res = new ArrayList<>();
    try {
      s = c.prepareStatement(toSql(c));
      rs = s.executeQuery();
      int rowLength = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        // A HashMap does not keep column order, and when two columns share a label the later one
        // overwrites the earlier in that row.
        Map<String, Object> row = new HashMap<>();
        for (int i = 1; i <= rowLength; i++) {
          row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
        }
        res.add(row);
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
      if (s != null) {
        s.close();
      }
    }
    return res;
  }

  /**
   * return the list of WITH clauses
   *
   * @return the list of WITH clause , if there are no WITH clause -> empty map
   */
  public Map<String, SelectStatement> getCtes() {
    return ctes;
  }

  /**
   * get FROM clause with alias operator
   *
   * @return FROM clause with alias operator
   */
  public Node getFromNode() {
    return fromNode;
  }

  /**
   * add a new WITH clause
   *
   * @param name     name of new clause
   * @param cteQuery query to add
   * @return SelectStatement
   */
  public SelectStatement with(String name, SelectStatement cteQuery) {
    SelectStatement res = new SelectStatement(this);
    // A name already used replaces its earlier query but keeps its original position in the
    // LinkedHashMap.
    res.getCtes().put(name, cteQuery);
    return res;
  }

  @Override
  public StringBuffer accept(Visitor visitor) {
    return visitor.visit(this);
  }
}
