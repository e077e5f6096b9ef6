package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.nodes.statements.SelectStatement;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

/**
 * A table of the database, with an optional alias that the visitors write after its name and use
 * to qualify its columns.
 */
public class Table extends Node {

    private String name;
    private String alias;

    public Table(String name) {
        this.name = name;
    }

    public Table(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Gets a column of this table; "*" gives the table's star.
     */
    public Column get(String columnName) {
        return new Column(this, columnName);
    }

    /**
     * Starts a SELECT on this table.
     */
    public SelectStatement query() {
        return new SelectStatement(this);
    }

    @Override
    public StringBuffer accept(Visitor visitor) {
        return visitor.visit(this);
    }
}
