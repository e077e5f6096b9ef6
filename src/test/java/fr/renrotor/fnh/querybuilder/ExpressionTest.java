/*
 * Each test fills a fresh two-row table t on SQLite, PostgreSQL or MariaDB. It selects one
 * expression per query, aliased v and ordered by id, and compares the rows, made database-neutral
 * by Databases.rows, with the expected list. check takes alternating expressions and expected
 * lists, runs each through values, and puts the rendered SQL in the failure message. values
 * rethrows a failing query as an AssertionError carrying its SQL. The typed columns and fill are
 * shared with DialectTextTest.
 */
package fr.renrotor.fnh.querybuilder;

import fr.renrotor.fnh.querybuilder.nodes.Case;
import fr.renrotor.fnh.querybuilder.nodes.Column;
import fr.renrotor.fnh.querybuilder.nodes.DateSubPart;
import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType.Type;
import fr.renrotor.fnh.querybuilder.nodes.FormatDate;
import fr.renrotor.fnh.querybuilder.nodes.LastValue;
import fr.renrotor.fnh.querybuilder.nodes.OverClause;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.AggregateFunction;
import fr.renrotor.fnh.querybuilder.nodes.statements.SelectStatement;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.sql.Connection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static fr.renrotor.fnh.querybuilder.Databases.MARIADB;
import static fr.renrotor.fnh.querybuilder.Databases.POSTGRESQL;
import static fr.renrotor.fnh.querybuilder.Databases.SQLITE;
import static fr.renrotor.fnh.querybuilder.Databases.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Expressions selected from a table of two rows on each database, one test a job.
 */
class ExpressionTest {
    static final Table T = new Table("t");
    /**
     * typed attaches a Type to the column reference; the columns themselves exist only once fill
     * has created t with the same names.
     */
    static final Column ID = T.get("id").typed(Type.INTEGER);
    static final Column NAME = T.get("name").typed(Type.STRING);
    static final Column N = T.get("n").typed(Type.INTEGER);
    static final Column D = T.get("d").typed(Type.DATE);
    static final Column TS = T.get("ts").typed(Type.DATETIME);

    /**
     * Drops and recreates t on every call, so each test sees exactly two rows: id 1 bob with a
     * NULL n, and id 2 Ann with n 5. The null, coalesce and date checks rely on row 1's NULL and
     * on the dates 2023-03-15 and 2023-11-02.
     */
    static Connection fill(String database) throws Exception {
        Connection connection = Databases.open(database);
        execute(connection, "DROP TABLE IF EXISTS t",
                "CREATE TABLE t (id INTEGER, name VARCHAR(20), n INTEGER, d DATE, ts TIMESTAMP, js VARCHAR(100))",
                "INSERT INTO t VALUES (1, 'bob', NULL, '2023-03-15', '2023-03-15 10:20:30', '{\"a\":\"x\",\"b\":2}'), "
                        + "(2, 'Ann', 5, '2023-11-02', '2023-11-02 23:59:59', '{\"a\":\"it''s\"}')");
        return connection;
    }

    /**
     * The value of the expression on each row, in the order of the ids.
     */
    static List<String> values(Connection connection, Object expression) throws Exception {
        // The v alias gives a single result column, and ordering by ID puts row 1 first, which is
        // the order of every expected list.
        SelectStatement query = T.query().select(Expression.of(expression).as("v")).order(ID.asc());
        try {
            return Databases.rows(connection, query).stream().map(row -> row.get(0)).collect(Collectors.toList());
        } catch (Exception e) {
            // The query's SQL becomes the error message, so a database failure reports the text
            // that was sent and not only the driver's message.
            throw new AssertionError(query.toSql(connection), e);
        }
    }

    /**
     * Pairs of an expression and its values on the two rows.
     */
    static void check(Connection connection, Object... expressionsAndValues) throws Exception {
        for (int i = 0; i < expressionsAndValues.length; i += 2) {
            Expression expression = Expression.of(expressionsAndValues[i]);
            // The rendered SQL is the assertion message, so a wrong value shows which text
            // produced it.
            assertEquals(expressionsAndValues[i + 1], values(connection, expression), expression.toSql(connection));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void comparisonsAndLogic(String database) throws Exception {
        try (Connection connection = fill(database)) {
            // Booleans read 1 and 0 through Databases.text. eq and notEq with null test for NULL,
            // so row 1, whose n is NULL, gives 1. in() with no values is false on both rows, and
            // notIn of an empty list is true. Expression.grouping keeps (id + 1) * 2, giving 4 and
            // 6.
            check(connection,
                    Expressions.eq(N, null), List.of("1", "0"),
                    N.notEq(null), List.of("0", "1"),
                    ID.in(1, 3), List.of("1", "0"),
                    ID.in(), List.of("0", "0"),
                    ID.notIn(List.of()), List.of("1", "1"),
                    ID.notIn(1), List.of("0", "1"),
                    ID.in(T.query().select(ID).where(NAME.eq("Ann"))), List.of("0", "1"),
                    NumberExpressions.lt(ID, 2), List.of("1", "0"),
                    NumberExpressions.lteq(ID, 1), List.of("1", "0"),
                    NumberExpressions.gt(ID, 1), List.of("0", "1"),
                    NumberExpressions.gteq(ID, 2), List.of("0", "1"),
                    StringExpressions.match(NAME, "b%"), List.of("1", "0"),
                    StringExpressions.notMatch(NAME, "b%"), List.of("0", "1"),
                    BooleanExpressions.and(NumberExpressions.gt(ID, 0), NAME.eq("Ann")), List.of("0", "1"),
                    BooleanExpressions.or(ID.eq(1), BooleanExpressions.not(ID.eq(1))), List.of("1", "1"),
                    NumberExpressions.mul(Expression.grouping(NumberExpressions.add(ID, 1)), 2), List.of("4", "6"),
                    T.query().where(NAME.eq("zed")).exists(), List.of("0", "0"),
                    ID.when(1).then("one").otherwise("other"), List.of("one", "other"),
                    new Case().when(N.eq(null)).then(NAME).otherwise("set"), List.of("bob", "set"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void numbers(String database) throws Exception {
        try (Connection connection = fill(database)) {
            // Trailing zeros are stripped, so 5.0 reads 5. Other traces: id*5.0/2 gives 2.5 and 5,
            // log(id*4, 2) gives 2 and 3, floor(log10(id*50)) gives 1 and 2, and greatest(id, 1.5)
            // gives 1.5 then 2. %010.1f pads 1234.5 to ten characters with zeros, grouping comma
            // included, giving 0001,234.5. fr_FR writes 1234,5 with no grouping.
            check(connection,
                    NumberExpressions.sub(NumberExpressions.mul(ID, 3), 1), List.of("2", "5"),
                    NumberExpressions.div(NumberExpressions.mul(ID, 5.0), 2), List.of("2.5", "5"),
                    NumberExpressions.abs(NumberExpressions.sub(0, ID)), List.of("1", "2"),
                    NumberExpressions.pow(ID, 3), List.of("1", "8"),
                    NumberExpressions.log(NumberExpressions.mul(ID, 4), 2), List.of("2", "3"),
                    NumberExpressions.floor(NumberExpressions.log10(NumberExpressions.mul(ID, 50))), List.of("1", "2"),
                    NumberExpressions.floor(NumberExpressions.div(ID, 1.5)), List.of("0", "1"),
                    NumberExpressions.greatest(ID, 1.5), List.of("1.5", "2"),
                    NumberExpressions.least(ID, 1.5), List.of("1", "1.5"),
                    NumberExpressions.format(NumberExpressions.mul(ID, 1234.5), "%.2f", "en"), List.of("1,234.50", "2,469.00"),
                    NumberExpressions.format(1234.5, "%010.1f", "en"), List.of("0001,234.5", "0001,234.5"),
                    NumberExpressions.format(-12.5, "[%8.2f]", "en"), List.of("[  -12.50]", "[  -12.50]"),
                    NumberExpressions.format(NumberExpressions.sub(0, ID), "%6.1f", "en"), List.of("  -1.0", "  -2.0"),
                    NumberExpressions.format(12.5, "%-7.1f|", "en"), List.of("12.5   |", "12.5   |"),
                    NumberExpressions.format(12.5, "%+.1f", "en"), List.of("+12.5", "+12.5"),
                    NumberExpressions.format(1234.5, "%.1f", "fr_FR"), List.of("1234,5", "1234,5"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void strings(String database) throws Exception {
        try (Connection connection = fill(database)) {
            // substring and locate count from 1. substring(name, 2, 1) of bob is o, and locate of
            // b from position 2 in bob finds the last b at 3. A miss gives 0. present is 0 for bob
            // because replacing bob leaves an empty string.
            check(connection,
                    StringExpressions.length(NAME), List.of("3", "3"),
                    StringExpressions.substring(NAME, 2, 1), List.of("o", "n"),
                    StringExpressions.substring(NAME, 2), List.of("ob", "nn"),
                    StringExpressions.locate("b", NAME), List.of("1", "0"),
                    StringExpressions.locate("b", NAME, 2), List.of("3", "0"),
                    StringExpressions.upper(NAME), List.of("BOB", "ANN"),
                    StringExpressions.lower(NAME), List.of("bob", "ann"),
                    StringExpressions.replace(NAME, "b", "x"), List.of("xox", "Ann"),
                    StringExpressions.trim(Expressions.concat(List.of(" ", NAME, " "))), List.of("bob", "Ann"),
                    Expressions.concat(List.of(NAME, "-", ID)), List.of("bob-1", "Ann-2"),
                    Expressions.repeat("x", ID), List.of("x", "xx"),
                    StringExpressions.present(StringExpressions.replace(NAME, "bob", "")), List.of("0", "1"),
                    StringExpressions.collateMatchCi(NAME, "BOB"), List.of("1", "0"),
                    StringExpressions.collateMatchCsAs(NAME, "bob"), List.of("1", "0"));
            if (database.equals(POSTGRESQL)) { // accents through unaccent, regular expressions
                // With flags and 1, 1, regexReplace changes only the first b of bob, giving xob,
                // while the plain form replaces every match, giving _o_ and A__. regexSubStr takes
                // the first lowercase run, so Ann gives nn, and regexInstr finds n at 2.
                check(connection,
                        StringExpressions.collateMatchCiAi(NAME, "BÖB"), List.of("1", "0"),
                        StringExpressions.collateMatchAi(NAME, "böb"), List.of("1", "0"),
                        StringExpressions.regexpMatch(NAME, "^b.b$"), List.of("1", "0"),
                        StringExpressions.regexpMatch(NAME, Pattern.compile("^[b']o")), List.of("1", "0"),
                        StringExpressions.regexReplace(NAME, "[bn]", "_"), List.of("_o_", "A__"),
                        StringExpressions.regexReplace(NAME, Expressions.concat(List.of("[bn", "]")), "_"), List.of("_o_", "A__"),
                        StringExpressions.regexReplace(NAME, Pattern.compile("B", Pattern.CASE_INSENSITIVE), "x", 1, 1), List.of("xob", "Ann"),
                        StringExpressions.regexSubStr(NAME, "[a-z]+"), List.of("bob", "nn"),
                        StringExpressions.regexInstr(NAME, "n"), List.of("0", "2"));
            } else if (database.equals(MARIADB)) { // an explicit accent-insensitive collation
                // Under utf8mb4_unicode_ci, BÖB equals bob, so only row 1 matches.
                check(connection,
                        StringExpressions.collate(NAME, "utf8mb4_unicode_ci").eq("BÖB"), List.of("1", "0"),
                        StringExpressions.regexpMatch(NAME, "^b.b$"), List.of("1", "0"));
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void dates(String database) throws Exception {
        try (Connection connection = fill(database)) {
            // A strftime-style pattern used to read added dates back as plain day text.
            String day = "%Y-%m-%d";
            // 2023-03-15 is a Wednesday in week 11 and 2023-11-02 a Thursday in week 44, giving
            // weekdays 3 and 4. Adding id weeks moves row 1 by 7 days to 03-22 and row 2 by 14
            // days to 11-16. Two hours past 23:59:59 rolls into 11-03. From 03-15 to 11-02 there
            // are 232 days.
            check(connection,
                    DateExpressions.year(D), List.of("2023", "2023"),
                    DateExpressions.month(D), List.of("3", "11"),
                    DateExpressions.week(D), List.of("11", "44"),
                    DateExpressions.day(D), List.of("15", "2"),
                    DateExpressions.weekday(D), List.of("3", "4"),
                    DateExpressions.hour(TS), List.of("10", "23"),
                    DateExpressions.minute(TS), List.of("20", "59"),
                    DateExpressions.second(TS), List.of("30", "59"),
                    DateExpressions.formatDate(TS, "%d/%m/%Y %H:%M"), List.of("15/03/2023 10:20", "02/11/2023 23:59"),
                    DateExpressions.formatDate(TS, "yyyy.MM.dd HH:mm:ss", FormatDate.Kind.JAVA),
                    List.of("2023.03.15 10:20:30", "2023.11.02 23:59:59"),
                    DateExpressions.formatDate(DateExpressions.add(D, 3, DateSubPart.Kind.DAY), day), List.of("2023-03-18", "2023-11-05"),
                    DateExpressions.formatDate(DateExpressions.add(D, ID, DateSubPart.Kind.WEEK), day), List.of("2023-03-22", "2023-11-16"),
                    DateExpressions.formatDate(DateExpressions.add(D, 1, DateSubPart.Kind.MONTH), day), List.of("2023-04-15", "2023-12-02"),
                    DateExpressions.formatDate(DateExpressions.add(TS, 2, DateSubPart.Kind.HOUR), "%Y-%m-%d %H:%M:%S"),
                    List.of("2023-03-15 12:20:30", "2023-11-03 01:59:59"),
                    DateExpressions.dateDuration("2023-03-15", "2023-11-02", DateSubPart.Kind.DAY), List.of("232", "232"));
            if (!database.equals(SQLITE)) { // SQLite knows no named time zones
                // Neither date falls in summer time, so UTC to Europe/Paris adds one hour: 10:20
                // becomes 11:20 and 23:59 rolls to 00:59 the next day. The Java pattern u gives
                // the ISO day number, 3 and 4.
                check(connection, DateExpressions.formatDate(TS, "%Y-%m-%d %H:%M", "UTC", "Europe/Paris"),
                        List.of("2023-03-15 11:20", "2023-11-03 00:59"),
                        DateExpressions.formatDate(D, "u", FormatDate.Kind.JAVA), List.of("3", "4"));
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void literalsCastsAndCoalesce(String database) throws Exception {
        try (Connection connection = fill(database)) {
            // Literals read the same on both rows, and true reads 1. NULL eq null is written as a
            // NULL test, so it is true on both rows. Casting "42" and "4" to numbers adds to id as
            // 43, 44 and 5, 6. coalesce(null, id) skips both NULLs on row 1 and yields its id, 1,
            // while row 2 keeps n, 5.
            check(connection,
                    Expression.of("it's"), List.of("it's", "it's"),
                    Expression.of(42), List.of("42", "42"),
                    Expression.of(2.5), List.of("2.5", "2.5"),
                    Expression.of(true), List.of("1", "1"),
                    new Case().when(Expression.of(null).eq(null)).then("null").otherwise("value"), List.of("null", "null"),
                    DateExpressions.formatDate(new GregorianCalendar(2020, 0, 5).getTime(), "%Y-%m-%d"), List.of("2020-01-05", "2020-01-05"),
                    DateExpressions.formatDate(new GregorianCalendar(2020, 0, 5, 10, 11, 12).getTime(), "%H:%M:%S"),
                    List.of("10:11:12", "10:11:12"),
                    Expressions.concat(List.of(ID.cast(Type.STRING), "!")), List.of("1!", "2!"),
                    NumberExpressions.add(Expression.of("42").cast(Type.INTEGER), ID), List.of("43", "44"),
                    NumberExpressions.add(Expression.of("4").cast(Type.NUMBER), ID), List.of("5", "6"),
                    DateExpressions.month(Expression.of("2020-07-05").cast(Type.DATE)), List.of("7", "7"),
                    N.coalesce(0), List.of("0", "5"),
                    N.coalesce(null, ID), List.of("1", "5"),
                    DateExpressions.hour(Expression.of("2020-01-05 10:11:12").cast(Type.DATETIME)), List.of("10", "10"));
        }
    }
    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void aggregatesAndWindows(String database) throws Exception {
        try (Connection connection = fill(database)) {
            // Without window arguments, the aggregates fold both rows into one: count 2, sum 3,
            // average 1.5, min 1, max 2. The group concatenation is expected in insertion order,
            // bob;Ann.
            assertEquals(List.of(List.of("2", "3", "1.5", "1", "2", "bob;Ann")), Databases.rows(connection, T.query().select(
                    ID.count(), NumberExpressions.sum(ID), NumberExpressions.average(ID), NumberExpressions.min(ID),
                    NumberExpressions.max(ID), Expressions.groupConcat(NAME, ";"))));

            // none is an empty partition list, and wholeSet is the frame from unbounded preceding
            // to unbounded following.
            List<Expression> none = List.of();
            List<OverClause.Bound> wholeSet = List.of(OverClause.Bound.UNBOUNDED_PRECEDING, OverClause.Bound.UNBOUNDED_FOLLOWING);
            // With partition or order lists, each aggregate yields one value per row. Sum ordered
            // by id is a running total of 1 and 3. Partitioning by name leaves each row alone, so
            // count is 1. Min ordered by id desc sees 2 first and then 1. Max with rows(wholeSet)
            // sees both rows and gives 2 on each.
            check(connection,
                    Expressions.count(ID, List.of(NAME), List.of()), List.of("1", "1"),
                    NumberExpressions.sum(ID, none, List.of(ID.asc())), List.of("1", "3"),
                    NumberExpressions.average(NumberExpressions.mul(ID, 1.0), List.of(NAME), List.of()), List.of("1", "2"),
                    NumberExpressions.min(ID, none, List.of(ID.desc())), List.of("1", "2"),
                    ((AggregateFunction) NumberExpressions.max(ID, none, List.of(ID.asc()))).rows(wholeSet), List.of("2", "2"),
                    Expressions.firstValue(NAME, new OverClause(none, List.of(ID.desc()))), List.of("Ann", "Ann"),
                    Expressions.lastValue(NAME, LastValue.NullsDirective.RESPECT, new OverClause(none, List.of(ID.asc()), wholeSet)),
                    List.of("Ann", "Ann"),
                    Expressions.firstValue(NumberExpressions.mul(ID, 0)), List.of("0", "0"));
            if (!database.equals(SQLITE)) { // SQLite makes the orders a window, not the order of the text
                // With NAME ascending as the aggregate's own order, Ann sorts before bob and the
                // single row reads Ann,bob.
                assertEquals(List.of(List.of("Ann,bob")), Databases.rows(connection,
                        T.query().select(Expressions.groupConcat(NAME, ",", none, List.of(NAME.asc())))));
            }
        }
    }
}
