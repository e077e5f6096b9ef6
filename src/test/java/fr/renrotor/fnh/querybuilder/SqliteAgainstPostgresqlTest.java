/*
 * Checks that date differences, date additions, greatest, least and lastValue give the same values
 * on SQLite as on PostgreSQL over the rows from ExpressionTest.fill, using PostgreSQL's results as
 * the expected ones. Each expression is built once and rendered for each connection.
 */
package fr.renrotor.fnh.querybuilder;

import fr.renrotor.fnh.querybuilder.nodes.DateSubPart.Kind;
import fr.renrotor.fnh.querybuilder.nodes.Expression;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import static fr.renrotor.fnh.querybuilder.Databases.POSTGRESQL;
import static fr.renrotor.fnh.querybuilder.Databases.SQLITE;
import static fr.renrotor.fnh.querybuilder.ExpressionTest.D;
import static fr.renrotor.fnh.querybuilder.ExpressionTest.ID;
import static fr.renrotor.fnh.querybuilder.ExpressionTest.TS;
import static fr.renrotor.fnh.querybuilder.ExpressionTest.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * What SQLite has no function of the same name for gives the numbers PostgreSQL gives on the same
 * rows.
 */
class SqliteAgainstPostgresqlTest {

    @Test
    void sqliteGivesThePostgresqlValues() throws Exception {
        List<Expression> expressions = new ArrayList<>();
        // The second span runs backwards, so negative durations are compared. The third starts at
        // 23:00, so the hour and minute parts are not whole days, and it crosses 29 February 2024.
        String[][] spans = {{"2020-01-15", "2021-03-01"}, {"2023-11-02", "2023-03-15"}, {"2024-02-28 23:00:00", "2024-03-11"}};
        for (String[] span : spans) {
            for (Kind part : List.of(Kind.YEAR, Kind.MONTH, Kind.WEEK, Kind.DAY, Kind.HOUR, Kind.MINUTE, Kind.SECOND)) {
                // 3 spans × 7 parts gives 21 durations.
                expressions.add(DateExpressions.dateDuration(span[0], span[1], part));
            }
        }
        for (Kind part : List.of(Kind.YEAR, Kind.MONTH, Kind.WEEK, Kind.DAY, Kind.HOUR, Kind.MINUTE, Kind.SECOND)) {
            // A DATE stays a DATE, so only whole days reach it
            if (part.compareTo(Kind.DAY) <= 0) {
                // compareTo follows the enum's declaration order, so only parts declared at or
                // before DAY are added to the date D.
                expressions.add(DateExpressions.formatDate(DateExpressions.add(D, ID, part), "%Y-%m-%d %H:%M:%S"));
            }
            // sub(0, 40) is −40, so TS is moved back 40 units of each part, which also covers
            // negative additions.
            expressions.add(DateExpressions.formatDate(DateExpressions.add(TS, NumberExpressions.sub(0, 40), part), "%Y-%m-%d %H:%M:%S"));
        }
        // Mixes the integer column with a decimal literal and a zero.
        expressions.add(NumberExpressions.greatest(ID, 1.5, 0));
        expressions.add(NumberExpressions.least(NumberExpressions.mul(ID, 2), 3.5));
        expressions.add(Expressions.lastValue(ID));

        try (Connection sqlite = ExpressionTest.fill(SQLITE); Connection postgresql = ExpressionTest.fill(POSTGRESQL)) {
            // Index 1 is the first span's MONTH, one value per row. 14 equals (2021 − 2020) × 12 +
            // (3 − 1), the difference in month numbers, rather than the 13 whole months elapsed.
            assertEquals(List.of("14", "14"), values(sqlite, expressions.get(1)));
            for (Expression expression : expressions) {
                // The message is the SQLite SQL, so a failure shows which expression differed.
                assertEquals(values(postgresql, expression), values(sqlite, expression), expression.toSql(sqlite));
            }
        }
    }
}
