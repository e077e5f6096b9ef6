/*
 * Tests JSON expressions on SQLite, PostgreSQL and MariaDB: objects built from maps that mix
 * columns, literals, lists, nulls and other expressions; JSON aggregated over rows with group; and
 * keys read with JsonGet and changed with JsonSet. The expected values show the table T from
 * ExpressionTest.fill holding two rows, bob with id 1 and Ann with id 2. The last test runs no
 * database and only compares the SQL that the Oracle and SQL Server visitors generate.
 */
package fr.renrotor.fnh.querybuilder;

import fr.renrotor.fnh.querybuilder.nodes.Column;
import fr.renrotor.fnh.querybuilder.nodes.JsonGet;
import fr.renrotor.fnh.querybuilder.nodes.JsonNode;
import fr.renrotor.fnh.querybuilder.nodes.JsonSet;
import fr.renrotor.fnh.querybuilder.visitors.MsSqlVisitor;
import fr.renrotor.fnh.querybuilder.visitors.OracleVisitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static fr.renrotor.fnh.querybuilder.Databases.MARIADB;
import static fr.renrotor.fnh.querybuilder.Databases.POSTGRESQL;
import static fr.renrotor.fnh.querybuilder.Databases.SQLITE;
import static fr.renrotor.fnh.querybuilder.ExpressionTest.ID;
import static fr.renrotor.fnh.querybuilder.ExpressionTest.NAME;
import static fr.renrotor.fnh.querybuilder.ExpressionTest.T;
import static fr.renrotor.fnh.querybuilder.ExpressionTest.check;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * JSON built from expressions, grouped over rows, read and changed by key.
 */
class JsonTest {
    /**
     * Stored JSON column of T; the expected values below show its key a reading "x" and "it's",
     * and its key b reading "2" and null.
     */
    private final Column js = T.get("js");

    /**
     * Builds an ordered map from alternating key and value arguments; LinkedHashMap keeps
     * insertion order, which the exact JSON strings depend on, and it accepts null values. An odd
     * argument count throws at i + 1, and a repeated key keeps its first position but takes the
     * later value.
     */
    private static Map<Object, Object> map(Object... keysAndValues) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void jsonOfMapsAndListsAndItsGroups(String database) throws Exception {
        try (Connection connection = ExpressionTest.fill(database)) {
            // Arrays.asList is used because List.of rejects null elements; the quote in a"b must
            // come back escaped, and repeat makes stars depend on the row (one star for id 1, two
            // for id 2).
            JsonNode person = Expressions.json(map("name", NAME, "tags", Arrays.asList(ID, "a\"b", null), "none", null,
                    "stars", Expressions.repeat("*", ID)));
            check(connection, person, List.of("{\"name\":\"bob\",\"tags\":[1,\"a\\\"b\",null],\"none\":null,\"stars\":\"*\"}",
                    "{\"name\":\"Ann\",\"tags\":[2,\"a\\\"b\",null],\"none\":null,\"stars\":\"**\"}"));

            // Both aggregates return one row: ids collect into the array [1,2], and with false
            // passed to group each row's name becomes a key mapped to its id.
            assertEquals(List.of(List.of("[1,2]", "{\"bob\":1,\"Ann\":2}")), Databases.rows(connection, T.query().select(
                    Expressions.json(ID).group(), Expressions.json(map(NAME, ID)).group(false))));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void keysAreReadAndSet(String database) throws Exception {
        try (Connection connection = ExpressionTest.fill(database)) {
            JsonNode template = Expressions.json(map("name", NAME, "id", ID));
            // Values are read back as text, so numbers arrive as "1" and "2". Setting an existing
            // key replaces it, setting the new key c adds it, and setting id leaves name as it
            // was.
            check(connection,
                    new JsonGet(js, "a"), List.of("x", "it's"),
                    new JsonGet(js, "b"), Arrays.asList("2", null),
                    new JsonGet(template, "name"), List.of("bob", "Ann"),
                    new JsonGet(template, "id"), List.of("1", "2"),
                    new JsonGet(new JsonSet(js, "a", "new"), "a"), List.of("new", "new"),
                    new JsonGet(new JsonSet(js, "c", ID), "c"), List.of("1", "2"),
                    new JsonGet(new JsonSet(template, "id", 9), "name"), List.of("bob", "Ann"),
                    new JsonGet(new JsonSet(template, "id", 9), "id"), List.of("9", "9"));
        }
    }

    @Test
    void oracleAndSqlServerReadAndSetKeys() {
        JsonGet get = new JsonGet(new JsonSet(js, "a", 1), "a");
        // Oracle writes the path as the literal '$.a' inside JSON_TRANSFORM, while SQL Server
        // builds it with CONCAT and changes the key with JSON_MODIFY.
        assertEquals("JSON_VALUE(JSON_TRANSFORM(\"t\".\"js\", SET '$.a' = 1), '$.a')", get.toSql(new OracleVisitor()));
        assertEquals("JSON_VALUE(JSON_MODIFY([t].[js], CONCAT('$.', 'a'), 1), CONCAT('$.', 'a'))", get.toSql(new MsSqlVisitor()));
    }
}
