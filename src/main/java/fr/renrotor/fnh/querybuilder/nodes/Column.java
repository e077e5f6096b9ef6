/*
 * Describes a table column as an expression: its table, name, optional type, database type text,
 * comment and constraints. Constructors chain so that each richer form first runs a simpler one.
 * The type lives in the inherited expressionType field, which getColumnType and getTypeOptions
 * read directly.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Atom expression
 *
 */
public class Column extends Expression {

    private Table table;
    private String name;
    private String comment;
    private List<Constraint> constraints = new ArrayList<>();
    private String actualDbType;

    public Column(String tableName, String name) {
        // Each call creates a new Table, so two columns built from the same table name do not
        // share a Table instance.
        this.table = new Table(tableName);
        this.name = name;
    }

    public Column(Table table, String name) {
        this.table = table;
        this.name = name;
    }

    public Column(Table table, String name, ExpressionType columnType) {
        this(table, name);
        this.expressionType = columnType;
    }

    public Column(Table table, String name, ExpressionType columnType, String actualDbType, String comment) {
        this(table, name, columnType);
        this.actualDbType = actualDbType;
        this.comment = comment;
    }

    public Column(Table table, String name, ExpressionType columnType, List<Constraint> constraints) {
        this(table, name, columnType);
        // The given list is stored by reference in place of the default empty list, so later
        // changes to the caller's list show up here.
        this.constraints = constraints;
    }

    public Table getTable() {
        return table;
    }

    public String getName() {
        return name;
    }

    public List<Constraint> getConstraints() {
        return constraints;
    }

    public void setConstraints(List<Constraint> constraints) {
        this.constraints = constraints;
    }

    public boolean hasConstraint(Constraint.Kind kind) {
        // Compares kinds by identity. An empty constraint list gives false.
        return getConstraints().stream().anyMatch(c -> c.getKind() == kind);
    }

    public ExpressionType getColumnType() {
        return expressionType;
    }

    public Map<ExpressionType.TypeOption, Object> getTypeOptions() {
        if (expressionType != null) {
            return expressionType.getOptions();
        }
        // When no type is set, a new empty map is returned on each call, so writes to it are not
        // kept.
        return new HashMap<>();
    }

    public String getActualDbType() {
        return actualDbType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Column typed(ExpressionType.Type type) {
        // Returning Column instead of Expression lets callers keep chaining column-specific calls.
        setType(new ExpressionType(type));
        return this;
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        // For table "users" and name "email" with no type and no database type, this gives
        // "users.email". With a database type "TEXT", it gives "users.email (TEXT)".
        b.append(this.table.getName()).append(".").append(this.name);
        if (getColumnType() != null) {
            b.append(" : ");
            b.append(getType()).append(getTypeOptions());
        }
        if (getActualDbType() != null) {
            b.append(" (").append(getActualDbType()).append(")");
        }
        return b.toString();
    }

    @Override
    public StringBuffer accept(Visitor visitor) {
        return visitor.visit(this);
    }
}
