package fr.renrotor.fnh.querybuilder;

import fr.renrotor.fnh.querybuilder.nodes.statements.SelectStatement;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The databases the tests run on: SQLite in memory, and the PostgreSQL and MariaDB servers that
 * test.sh starts and names in QB_PG_URL and QB_MARIADB_URL.
 */
public final class Databases {
    public static final String SQLITE = "sqlite";
    public static final String POSTGRESQL = "postgresql";
    public static final String MARIADB = "mariadb";

    private Databases() {
    }

    public static Connection open(String database) throws SQLException {
        if (database.equals(SQLITE)) {
            return DriverManager.getConnection("jdbc:sqlite::memory:");
        }
        String variable = database.equals(POSTGRESQL) ? "QB_PG_URL" : "QB_MARIADB_URL";
        String url = System.getenv(variable);
        if (url == null) {
            throw new IllegalStateException(variable + " is not set: run the tests through test.sh");
        }
        return DriverManager.getConnection(url);
    }

    public static void execute(Connection connection, String... sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (String s : sql) {
                statement.execute(s);
            }
        }
    }

    /**
     * The rows of the query, each value as text that reads the same on every database: numbers
     * without trailing zeros, booleans as 1 and 0.
     */
    public static List<List<String>> rows(Connection connection, SelectStatement query) throws SQLException {
        return query.getArrayResult(connection).stream()
                .map(row -> row.stream().map(Databases::text).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    public static String text(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value == null ? null : value.toString();
    }
}
