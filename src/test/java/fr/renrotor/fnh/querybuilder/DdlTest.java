/*
 * Runs DDL nodes on SQLite, PostgreSQL and MariaDB and checks the outcome by reading the schema
 * back from the database rather than the rendered text. OracleVisitor and MsSqlVisitor are not run
 * against a database, so their output is compared as text. Each database test starts from
 * withShelf, which drops rack and shelf if present and recreates a three-column shelf, so earlier
 * runs do not change the starting state. The names and kinds helpers reduce a reloaded Schema to
 * strings and lists that compare directly.
 */
package fr.renrotor.fnh.querybuilder;

import fr.renrotor.fnh.querybuilder.nodes.Column;
import fr.renrotor.fnh.querybuilder.nodes.Constraint;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.AddConstraint;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.AlterStatement;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.CommentStatement;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.CreateStatement;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.DropStatement;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.RemoveConstraint;
import fr.renrotor.fnh.querybuilder.nodes.statements.Query;
import fr.renrotor.fnh.querybuilder.visitors.MsSqlVisitor;
import fr.renrotor.fnh.querybuilder.visitors.OracleVisitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static fr.renrotor.fnh.querybuilder.Databases.MARIADB;
import static fr.renrotor.fnh.querybuilder.Databases.POSTGRESQL;
import static fr.renrotor.fnh.querybuilder.Databases.SQLITE;
import static fr.renrotor.fnh.querybuilder.Databases.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The DDL nodes, run on the databases and read back through a reloaded Schema.
 */
class DdlTest {
    private final Table shelf = new Table("shelf");

    /**
     * Queries run one by one in the given order, each rendered for this connection. Later ones may
     * depend on earlier ones, as the CREATE in withShelf depends on the drops before it.
     */
    private static void run(Connection connection, Query... queries) throws Exception {
        for (Query query : queries) {
            execute(connection, query.toSql(connection));
        }
    }

    /**
     * Called again after each change, so the assertions read the database's state as it is after
     * that DDL.
     */
    private static Schema reloaded(Connection connection) throws Exception {
        return Schema.from(connection, null, true);
    }

    /**
     * Joins the column names in the order the schema returns them, so the expected strings also
     * check column order, for example id,title,size,note after the alters.
     */
    private static String names(Schema schema, String table) {
        return schema.getColumns(table).stream().map(Column::getName).collect(Collectors.joining(","));
    }

    /**
     * Returns a List, so order and duplicates count in equality; changeColumnAddsAPrimaryKey
     * copies it into a Set where order does not matter.
     */
    private static List<Constraint.Kind> kinds(Schema schema, String table, String column) {
        return schema.getColumn(table, column).getConstraints().stream().map(Constraint::getKind).collect(Collectors.toList());
    }

    /**
     * Drops rack before shelf because a previous run may have renamed shelf to rack. Both drops
     * pass true so that a missing table does not fail the setup.
     */
    private Connection withShelf(String database) throws Exception {
        Connection connection = Databases.open(database);
        run(connection, new DropStatement(new Table("rack"), true), new DropStatement(shelf, true),
                new CreateStatement("shelf", List.of(
                        new Column(shelf, "id", ExpressionType.integer(), new ArrayList<>(List.of(new Constraint(Constraint.Kind.NOT_NULL)))),
                        new Column(shelf, "label", ExpressionType.string(40)),
                        new Column(shelf, "code", ExpressionType.string(10)))));
        return connection;
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void createAlterAndDropTables(String database) throws Exception {
        try (Connection connection = withShelf(database)) {
            Schema schema = reloaded(connection);
            assertEquals("id,label,code", names(schema, "shelf"));
            assertEquals(List.of(Constraint.Kind.NOT_NULL), kinds(schema, "shelf", "id"));

            // One AlterStatement yields several queries, and run executes them in order. The
            // column add, rename and drop act on shelf before the last rename moves the table to
            // rack.
            AlterStatement alter = new AlterStatement(shelf);
            run(connection, alter.add(new Column(shelf, "size", ExpressionType.integer())),
                    alter.add(new Column(shelf, "note", new ExpressionType(ExpressionType.Type.STRING))),
                    alter.rename(shelf.get("label"), shelf.get("title")), alter.drop(shelf.get("code")),
                    alter.rename(new Table("rack")));
            // After the table rename, shelf no longer exists and rack holds id, label renamed to
            // title, the appended size and note, and no code.
            schema = reloaded(connection);
            assertNull(schema.getTable("shelf"));
            assertEquals("id,title,size,note", names(schema, "rack"));

            // The second drop of rack only passes if a drop with true tolerates a missing table.
            run(connection, new DropStatement(new Table("rack"), true), new DropStatement(new Table("rack"), true));
            assertNull(reloaded(connection).getTable("rack"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {POSTGRESQL, MARIADB}) // SQLite can neither change a column type nor comment
    void modifyAndCommentColumnsAndTables(String database) throws Exception {
        try (Connection connection = withShelf(database)) {
            // Same name as the existing label column but sized 80 instead of 40, so modify widens
            // it and the size assertion reads the new width back.
            Column label = new Column(shelf, "label", ExpressionType.string(80));
            // The column comment contains a single quote, so the reloaded comment equals the
            // original only if the rendering escapes it.
            run(connection, new AlterStatement(shelf).modify(label), new CommentStatement(label, "what's on it"),
                    new CommentStatement(shelf, "a shelf"));
            Column read = reloaded(connection).getColumn("shelf", "label");
            assertEquals(80, read.getColumnType().getSize());
            assertEquals("what's on it", read.getComment());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void indexesAreAddedAndRemoved(String database) throws Exception {
        try (Connection connection = withShelf(database)) {
            // Both constraints are named, and RemoveConstraint later uses these same objects to
            // take them off.
            Constraint index = new Constraint(Constraint.Kind.INDEX, "shelf_label");
            Constraint unique = new Constraint(Constraint.Kind.UNIQUE, "shelf_code");
            run(connection, new AddConstraint(shelf.get("label"), index), new AddConstraint(shelf.get("code"), unique));
            Schema schema = reloaded(connection);
            assertEquals(List.of(Constraint.Kind.INDEX), kinds(schema, "shelf", "label"));
            assertEquals(List.of(Constraint.Kind.UNIQUE), kinds(schema, "shelf", "code"));

            // After removal, each column's kind list reads back empty rather than missing.
            run(connection, new RemoveConstraint(shelf.get("label"), index), new RemoveConstraint(shelf.get("code"), unique));
            schema = reloaded(connection);
            assertEquals(List.of(), kinds(schema, "shelf", "label"));
            assertEquals(List.of(), kinds(schema, "shelf", "code"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {POSTGRESQL, MARIADB}) // SQLite cannot add a primary key to a table
    void changeColumnAddsAPrimaryKey(String database) throws Exception {
        try (Connection connection = withShelf(database)) {
            // The option map keyed primary_key adds the key to id while keeping the NOT_NULL that
            // withShelf gave it.
            reloaded(connection).changeColumn("shelf", "id", Map.of("primary_key", true));
            assertEquals(Set.of(Constraint.Kind.NOT_NULL, Constraint.Kind.PRIMARY_KEY),
                    Set.copyOf(kinds(reloaded(connection), "shelf", "id")));
        }
    }

    @Test
    void oracleAndSqlServerWriteTheDdl() {
        // AUTO_INCREMENT shows the dialect split. OracleVisitor writes nothing for it, while
        // MsSqlVisitor writes IDENTITY(1,1) in its place.
        Column id = new Column(shelf, "id", ExpressionType.integer(), List.of(new Constraint(Constraint.Kind.AUTO_INCREMENT)));
        CreateStatement create = new CreateStatement("shelf", List.of(id, new Column(shelf, "label", ExpressionType.string(40))));
        AddConstraint primaryKey = new AddConstraint(shelf.get("id"), new Constraint(Constraint.Kind.PRIMARY_KEY));
        Constraint index = new Constraint(Constraint.Kind.INDEX, "shelf_label");

        OracleVisitor oracle = new OracleVisitor();
        // The expected strings keep every space the visitors write, including the doubled ones
        // after some types, so any change in spacing breaks them.
        assertEquals("CREATE TABLE \"shelf\" (\"id\" NUMBER(10) , \"label\" VARCHAR2(40)  )", create.toSql(oracle));
        assertEquals("ALTER TABLE \"shelf\" ADD PRIMARY KEY (\"id\")", primaryKey.toSql(oracle));
        assertEquals("DROP INDEX shelf_label", new RemoveConstraint(shelf.get("label"), index).toSql(oracle));
        assertEquals("ALTER TABLE \"shelf\" RENAME COLUMN \"label\" TO \"title\"",
                new AlterStatement(shelf).rename(shelf.get("label"), shelf.get("title")).toSql(oracle));
        assertEquals("DROP TABLE \"shelf\"", new DropStatement(shelf, true).toSql(oracle));

        MsSqlVisitor msSql = new MsSqlVisitor();
        assertEquals("CREATE TABLE [shelf] ([id] INT IDENTITY(1,1), [label] VARCHAR(40)  )", create.toSql(msSql));
        assertEquals("ALTER TABLE [shelf] ADD PRIMARY KEY ([id])", primaryKey.toSql(msSql));
        // MsSqlVisitor names the table after ON, unquoted, while OracleVisitor drops the index by
        // name alone.
        assertEquals("DROP INDEX shelf_label ON shelf", new RemoveConstraint(shelf.get("label"), index).toSql(msSql));
        // MsSqlVisitor renames a column through sp_rename with a table.column string and the
        // COLUMN kind, not through ALTER TABLE.
        assertEquals("EXEC sp_rename 'shelf.label', 'title', 'COLUMN'",
                new AlterStatement(shelf).rename(shelf.get("label"), shelf.get("title")).toSql(msSql));
        assertEquals("EXEC sp_addextendedproperty 'MS_Description', 'a shelf', 'SCHEMA', 'dbo', 'TABLE', 'shelf'",
                new CommentStatement(shelf, "a shelf").toSql(msSql));
    }
}
