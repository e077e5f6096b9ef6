/*
 * Holds a table name and its columns for a CREATE TABLE and hands itself to a Visitor, which
 * writes the statement; each Column carries its own type and constraints, so this node stores no
 * SQL text.
 */
package fr.renrotor.fnh.querybuilder.nodes.ddlstatements;

import fr.renrotor.fnh.querybuilder.nodes.Column;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.statements.Query;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.List;

/**
 * CREATE TABLE of the given name with the given columns, their types and constraints
 */
public class CreateStatement extends Node implements Query {

  private String name;
  private List<Column> columns;

  public CreateStatement(String name, List<Column> columns) {
    this.name = name;
    this.columns = columns;
  }

  public String getName() {
    return name;
  }

  public List<Column> getColumns() {
    return columns;
  }

  @Override
  public StringBuffer accept(Visitor visitor) {
    return visitor.visit(this);
  }
}
