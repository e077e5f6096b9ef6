/*
 * Builds INSERT, UPDATE and DELETE statements with the query builder, renders them, and checks
 * their effect. Each parameterized test calls fill to reset two tables on one database, runs the
 * rendered statements on that connection, and compares the rows read back through the shared
 * ordered select. The Oracle and SQL Server tests make no connection and compare only the SQL text
 * each visitor produces.
 */
package fr.renrotor.fnh.querybuilder;

import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.nodes.statements.InsertStatement;
import fr.renrotor.fnh.querybuilder.nodes.statements.SelectStatement;
import fr.renrotor.fnh.querybuilder.visitors.MsSqlVisitor;
import fr.renrotor.fnh.querybuilder.visitors.OracleVisitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static fr.renrotor.fnh.querybuilder.Databases.MARIADB;
import static fr.renrotor.fnh.querybuilder.Databases.POSTGRESQL;
import static fr.renrotor.fnh.querybuilder.Databases.SQLITE;
import static fr.renrotor.fnh.querybuilder.Databases.execute;
import static fr.renrotor.fnh.querybuilder.Databases.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * INSERT, UPDATE and DELETE built by a caller and run on the databases.
 */
class WriteStatementTest {
    private final Table items = new Table("items");
    private final Table tags = new Table("tags");
    /**
     * Ordering by id keeps the row lists comparable across databases. Each row is id, name and
     * price.
     */
    private final SelectStatement all = items.query().select(items.get("id"), items.get("name"), items.get("price"))
            .order(items.get("id").asc());

    private Connection fill(String database) throws Exception {
        Connection connection = Databases.open(database);
        // Dropping both tables first makes every run start from the same data whatever an earlier
        // run left behind. In tags, items 1 and 3 are marked red.
        execute(connection, "DROP TABLE IF EXISTS items", "DROP TABLE IF EXISTS tags",
                "CREATE TABLE items (id INTEGER PRIMARY KEY, name VARCHAR(20), price INTEGER)",
                "CREATE TABLE tags (item_id INTEGER, tag VARCHAR(20))", "INSERT INTO tags VALUES (1, 'red'), (3, 'red')");
        // The name "ink's" holds a quote, so the rendered literal must escape it for the insert to
        // run.
        execute(connection, new InsertStatement(items, List.of("id", "name", "price"),
                List.of(List.of(1, "pen", 2), List.of(2, "ink's", 5), List.of(3, "pad", 3))).toSql(connection));
        return connection;
    }

    /**
     * The first column of each row a statement gives back.
     */
    private static List<String> returned(Connection connection, String sql) throws Exception {
        List<String> result = new ArrayList<>();
        // Values are read with getString, so numeric columns compare as text, for example "4".
        ResultSet rows = connection.createStatement().executeQuery(sql);
        while (rows.next()) {
            result.add(rows.getString(1));
        }
        return result;
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void insertUpdateAndDeleteFromSelects(String database) throws Exception {
        try (Connection connection = fill(database)) {
            assertEquals(List.of(List.of("1", "pen", "2"), List.of("2", "ink's", "5"), List.of("3", "pad", "3")),
                    rows(connection, all));

            // Prices are 2, 5 and 3, so price > 2 keeps ink's and pad. The name filter drops pad,
            // leaving only ink's to get price 9.
            execute(connection, items.query().where(NumberExpressions.gt(items.get("price"), 2))
                    .where(items.get("name").notEq("pad")).toUpdateStatement(Map.of("price", 9)).toSql(connection));
            // Removing id 1 leaves ink's at 9 and pad at 3, which the next assertion checks.
            execute(connection, items.query().where(items.get("id").eq(1)).toDeleteStatement().toSql(connection));
            assertEquals(List.of(List.of("2", "ink's", "9"), List.of("3", "pad", "3")), rows(connection, all));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void insertIgnoringADuplicateKeyLeavesTheTable(String database) throws Exception {
        try (Connection connection = fill(database)) {
            List<List<String>> before = rows(connection, all);
            // Id 1 already exists, so a plain insert would fail on the primary key. Ignoring the
            // conflict must leave every row as it was.
            execute(connection, new InsertStatement(items, List.of("id", "name"), List.of(List.of(1, "cap")))
                    .ignoringConflict().toSql(connection));
            assertEquals(before, rows(connection, all));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL}) // MariaDB is written no RETURNING
    void returningGivesTheWrittenRows(String database) throws Exception {
        try (Connection connection = fill(database)) {
            InsertStatement cap = new InsertStatement(items, List.of("id", "name"), List.of(List.of(4, "cap")));
            // The first insert adds row 4 and gives back its id.
            assertEquals(List.of("4"), returned(connection, cap.returning(items.get("id")).toSql(connection)));
            // The same row inserted again is skipped as a conflict, so nothing is written and no
            // row comes back. returning() is called here with no columns.
            assertEquals(List.of(), returned(connection, cap.ignoringConflict().returning().toSql(connection)));

            // Updating id 2 gives back its name, "ink's".
            assertEquals(List.of("ink's"), returned(connection, items.query().where(items.get("id").eq(2))
                    .toUpdateStatement(Map.of("price", 1)).returning(items.get("name")).toSql(connection)));
            // The row found by name is the one inserted above, so its id 4 is returned as it is
            // deleted.
            assertEquals(List.of("4"), returned(connection, items.query().where(items.get("name").eq("cap"))
                    .toDeleteStatement().returning(items.get("id")).toSql(connection)));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void updateAndDeleteThroughJoinsChangeTheJoinedRows(String database) throws Exception {
        try (Connection connection = fill(database)) {
            // Through the join, the tag filter matches items 1 and 3.
            SelectStatement red = items.query().join(tags, tags.get("item_id").eq(items.get("id")))
                    .where(tags.get("tag").eq("red"));
            // The update sets price 0 on items 1 and 3.
            execute(connection, red.toUpdateStatement(Map.of("price", 0)).toSql(connection));
            // The extra id filter narrows the delete to item 3. This leaves pen at price 0 and
            // ink's untouched.
            execute(connection, red.where(items.get("id").eq(3)).toDeleteStatement().toSql(connection));
            assertEquals(List.of(List.of("1", "pen", "0"), List.of("2", "ink's", "5")), rows(connection, all));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL}) // MariaDB takes no WITH before UPDATE
    void updateWithCtes(String database) throws Exception {
        try (Connection connection = fill(database)) {
            Table cheap = new Table("cheap");
            Table red = new Table("red");
            // The Tables cheap and red name the two CTEs, so the subqueries can select from them.
            // cheap (price < 4) holds ids 1 and 3, and red holds item_id 1 and 3. Both filters
            // therefore rename items 1 and 3.
            execute(connection, items.query()
                    .with("cheap", items.query().where(NumberExpressions.lt(items.get("price"), 4)))
                    .with("red", tags.query().where(tags.get("tag").eq("red")))
                    .where(items.get("id").in(cheap.query().select(cheap.get("id"))))
                    .where(items.get("id").in(red.query().select(red.get("item_id"))))
                    .toUpdateStatement(Map.of("name", "cheap")).toSql(connection));
            assertEquals(List.of(List.of("1", "cheap", "2"), List.of("2", "ink's", "5"), List.of("3", "cheap", "3")),
                    rows(connection, all));
        }
    }

    @Test
    void oracleUpdatesThroughAJoin() {
        // For Oracle, the join update is expected as an IN subquery that selects item ids from the
        // joined select.
        assertEquals("UPDATE \"items\" SET \"price\" = 0 WHERE \"items\".\"id\" IN (SELECT \"items\".\"id\" FROM \"items\" "
                        + "INNER JOIN \"tags\" ON \"tags\".\"item_id\" = \"items\".\"id\" WHERE \"tags\".\"tag\" = 'red')",
                items.query().join(tags, tags.get("item_id").eq(items.get("id"))).where(tags.get("tag").eq("red"))
                        .toUpdateStatement(Map.of("price", 0)).toSql(new OracleVisitor()));
    }

    @Test
    void sqlServerOutputsWrittenRows() {
        MsSqlVisitor visitor = new MsSqlVisitor();
        // The SQL Server text places OUTPUT between the column list and VALUES, naming columns
        // with the INSERTED prefix.
        assertEquals("INSERT INTO [items] ([id]) OUTPUT INSERTED.id VALUES (4)",
                new InsertStatement(items, List.of("id"), List.of(List.of(4))).returning(items.get("id")).toSql(visitor));
        // With returning() given no columns, the expected output is INSERTED.*.
        assertEquals("UPDATE [items] SET price = 1 OUTPUT INSERTED.* WHERE [items].[id] = 2",
                items.query().where(items.get("id").eq(2)).toUpdateStatement(Map.of("price", 1)).returning().toSql(visitor));
        // A delete names its returned columns with the DELETED prefix.
        assertEquals("DELETE FROM [items] OUTPUT DELETED.name WHERE [items].[id] = 2",
                items.query().where(items.get("id").eq(2)).toDeleteStatement().returning(items.get("name")).toSql(visitor));
    }
}
