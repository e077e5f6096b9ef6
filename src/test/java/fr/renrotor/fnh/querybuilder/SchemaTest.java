/*
 * Tests Schema against SQLite, PostgreSQL and MariaDB: reading tables, columns, types, constraints
 * and comments; caching and forced reloading; changing tables through Schema methods and then
 * reading them back; and picking a SQL visitor from a connection. Each test drops and recreates
 * its own tables first, so a run does not depend on the state a previous run left. After raw DDL
 * the tests call Schema.from(connection, null, true), because the caching test shows that the
 * shorter form can return an older instance that does not see new tables.
 */
package fr.renrotor.fnh.querybuilder;

import fr.renrotor.fnh.querybuilder.nodes.Column;
import fr.renrotor.fnh.querybuilder.nodes.Constraint;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.visitors.MySqlVisitor;
import fr.renrotor.fnh.querybuilder.visitors.PgSqlVisitor;
import fr.renrotor.fnh.querybuilder.visitors.SqliteVisitor;
import fr.renrotor.fnh.querybuilder.visitors.ToSqlVisitor;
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
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * Schema read from, and changing, the live databases.
 */
class SchemaTest {

    /**
     * Reduces a column's constraints to a set of kinds, so the assertions ignore order and
     * duplicates.
     */
    private static Set<Constraint.Kind> kinds(Column column) {
        return column.getConstraints().stream().map(Constraint::getKind).collect(Collectors.toSet());
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void readsTablesColumnsTypesAndConstraints(String database) throws Exception {
        try (Connection connection = Databases.open(database)) {
            // The unique index on isbn is expected to read back as a UNIQUE constraint, and the
            // plain index on shelf as INDEX.
            execute(connection, "DROP TABLE IF EXISTS book",
                    "CREATE TABLE book (id INTEGER PRIMARY KEY, title VARCHAR(80) NOT NULL, isbn VARCHAR(13), "
                            + "price DECIMAL(8, 2), shelf INTEGER, published DATE)",
                    "CREATE UNIQUE INDEX book_isbn ON book (isbn)", "CREATE INDEX book_shelf ON book (shelf)");
            // On PostgreSQL a second table named book lives in schema other, with its own unique
            // column and an index on title. The column-list assertion and the NOT_NULL-only check
            // on title would fail if its columns or index were mixed into the public book.
            if (database.equals(POSTGRESQL)) {
                execute(connection, "COMMENT ON COLUMN book.title IS 'the title'", "CREATE SCHEMA IF NOT EXISTS other",
                        "DROP TABLE IF EXISTS other.book", "CREATE TABLE other.book (other_id INTEGER UNIQUE, title INTEGER)",
                        "CREATE INDEX ON other.book (title)");
            } else if (database.equals(MARIADB)) {
                // MariaDB sets a column comment through MODIFY, which replaces the whole column
                // definition, so NOT NULL has to be restated or it would be lost.
                execute(connection, "ALTER TABLE book MODIFY title VARCHAR(80) NOT NULL COMMENT 'the title'");
            }
            // Passing true forces a fresh read, so the book table created just above is seen even
            // if a Schema was cached before.
            Schema schema = Schema.from(connection, null, true);

            assertEquals("book", schema.getTable("book").getName());
            assertEquals(List.of("id", "title", "isbn", "price", "shelf", "published"),
                    schema.getColumns("book").stream().map(Column::getName).collect(Collectors.toList()));
            Column title = schema.getColumn("book", "title");
            assertEquals(ExpressionType.Type.STRING, title.getType());
            // VARCHAR(80) maps to STRING with size 80, and DECIMAL(8, 2) further down maps to
            // DECIMAL with scale 2.
            assertEquals(80, title.getColumnType().getSize());
            assertEquals(ExpressionType.Type.INTEGER, schema.getColumn("book", "id").getType());
            assertEquals(ExpressionType.Type.DECIMAL, schema.getColumn("book", "price").getType());
            assertEquals(2, schema.getColumn("book", "price").getColumnType().getScale());
            assertEquals(ExpressionType.Type.DATE, schema.getColumn("book", "published").getType());

            // The primary key column also reports NOT_NULL, although the DDL does not say NOT NULL
            // for it.
            assertEquals(Set.of(Constraint.Kind.PRIMARY_KEY, Constraint.Kind.NOT_NULL), kinds(schema.getColumn("book", "id")));
            assertEquals(Set.of(Constraint.Kind.NOT_NULL), kinds(title));
            assertEquals(Set.of(Constraint.Kind.UNIQUE), kinds(schema.getColumn("book", "isbn")));
            assertEquals(Set.of(Constraint.Kind.INDEX), kinds(schema.getColumn("book", "shelf")));
            // SQLite is skipped because no comment was set on it.
            if (!database.equals(SQLITE)) {
                assertEquals("the title", title.getComment());
            }
        }
    }

    @Test
    void isCachedPerSchemaAndUrlUntilReloaded() throws Exception {
        // Two separate connections to the same PostgreSQL database.
        try (Connection first = Databases.open(POSTGRESQL); Connection second = Databases.open(POSTGRESQL)) {
            execute(first, "DROP TABLE IF EXISTS late");
            Schema schema = Schema.from(first, null, true);
            // The second connection receives the very same instance without forcing a reload.
            assertSame(schema, Schema.from(second));
            execute(first, "CREATE TABLE late (id INTEGER)");
            // A table created after caching is not seen through the cached instance.
            assertNull(Schema.from(first).getTable("late"));
            Schema reloaded = Schema.from(first, null, true);
            // A forced reload replaces the cached instance with a new one that sees the late
            // table.
            assertNotSame(schema, reloaded);
            assertEquals("late", reloaded.getTable("late").getName());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void changesRunTheirSql(String database) throws Exception {
        try (Connection connection = Databases.open(database)) {
            execute(connection, "DROP TABLE IF EXISTS note");
            Schema schema = Schema.from(connection, null, true);
            Table note = new Table("note");
            schema.createTable("note", List.of(
                    new Column(note, "body", ExpressionType.string(100), new ArrayList<>(List.of(new Constraint(Constraint.Kind.NOT_NULL))))));
            boolean sqlite = database.equals(SQLITE); // no column comments, no key columns added later
            // Options are passed by key, here "comment"; further down the tests also use
            // "primary_key" and "auto_increment".
            schema.addColumn("note", "author", ExpressionType.string(20), sqlite ? Map.of() : Map.of("comment", "who"));
            if (!sqlite) {
                schema.addColumn("note", "id", ExpressionType.integer(), Map.of("primary_key", true));
                schema.changeColumnComment("note", "body", "the text");
            }
            if (database.equals(POSTGRESQL)) {
                // PostgreSQL only: seq is left out of the insert, so its first generated value, 1,
                // is what gets read back.
                schema.addColumn("note", "seq", ExpressionType.integer(), Map.of("auto_increment", true));
                // body must be given because it is NOT NULL, and id because it is the primary key.
                execute(connection, "INSERT INTO note (body, id) VALUES ('a', 7)");
                assertEquals(List.of(List.of("1")), Databases.rows(connection, note.query().select(note.get("seq"))));
            }
            // The in-memory schema shows the new comment at once, without a reload.
            assertEquals(sqlite ? null : "who", schema.getColumn("note", "author").getComment());
            if (!sqlite) {
                // In memory the added key shows only PRIMARY_KEY; the fresh read at the end also
                // reports NOT_NULL, which comes from the database.
                assertEquals(Set.of(Constraint.Kind.PRIMARY_KEY), kinds(schema.getColumn("note", "id")));
            }
            // The index is added after the rename, so it must use the new name, writer.
            schema.renameColumn("note", "author", "writer");
            schema.addIndex("note", "writer");

            Schema read = Schema.from(connection, null, true);
            // Only the first two columns are checked, because other databases add id, and
            // PostgreSQL also seq, after them. This shows that the rename kept writer in second
            // place.
            assertEquals(List.of("body", "writer"), read.getColumns("note").subList(0, 2).stream().map(Column::getName)
                    .collect(Collectors.toList()));
            assertEquals(Set.of(Constraint.Kind.INDEX), kinds(read.getColumn("note", "writer")));
            if (!sqlite) {
                assertEquals(Set.of(Constraint.Kind.PRIMARY_KEY, Constraint.Kind.NOT_NULL), kinds(read.getColumn("note", "id")));
                // The comment set when author was added survives the rename.
                assertEquals("who", read.getColumn("note", "writer").getComment());
                assertEquals("the text", read.getColumn("note", "body").getComment());
            }

            // dropTable removes the table both from this Schema object and from the database,
            // which the fresh read confirms.
            read.dropTable("note");
            assertNull(read.getTable("note"));
            assertNull(Schema.from(connection, null, true).getTable("note"));
        }
    }

    /**
     * MariaDB rewrites a column to change its comment, so this checks that the primary key, the
     * index and AUTO_INCREMENT all survive the rewrite.
     */
    @Test
    void mySqlCommentsKeepKeysIndexesAndAutoIncrement() throws Exception {
        try (Connection connection = Databases.open(MARIADB)) {
            execute(connection, "DROP TABLE IF EXISTS tally",
                    "CREATE TABLE tally (id INTEGER AUTO_INCREMENT PRIMARY KEY, code VARCHAR(10))",
                    "CREATE INDEX tally_code ON tally (code)");
            Schema schema = Schema.from(connection, null, true);
            schema.changeColumnComment("tally", "id", "the key");
            schema.changeColumnComment("tally", "code", "the code");

            Schema read = Schema.from(connection, null, true);
            assertEquals("the key", read.getColumn("tally", "id").getComment());
            assertEquals("the code", read.getColumn("tally", "code").getComment());
            assertEquals(Set.of(Constraint.Kind.PRIMARY_KEY, Constraint.Kind.NOT_NULL, Constraint.Kind.AUTO_INCREMENT),
                    kinds(read.getColumn("tally", "id")));
            assertEquals(Set.of(Constraint.Kind.INDEX), kinds(read.getColumn("tally", "code")));
            // The insert leaves id out, so reading back 1 shows AUTO_INCREMENT still works after
            // the comment change.
            execute(connection, "INSERT INTO tally (code) VALUES ('a')");
            Table tally = new Table("tally");
            assertEquals(List.of(List.of("1")), Databases.rows(connection, tally.query().select(tally.get("id"))));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void visitorFollowsTheConnection(String database) throws Exception {
        try (Connection connection = Databases.open(database)) {
            Class<?> expected = Map.of(SQLITE, SqliteVisitor.class, POSTGRESQL, PgSqlVisitor.class, MARIADB, MySqlVisitor.class)
                    .get(database);
            // assertInstanceOf also accepts subclasses of the expected visitor.
            assertInstanceOf(expected, Schema.getVisitor(connection));
        }
        // With no connection the result is exactly the base ToSqlVisitor, because the check
        // compares classes rather than using instanceof.
        assertEquals(ToSqlVisitor.class, Schema.getVisitor(null).getClass());
    }
}
