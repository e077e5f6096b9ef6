/*
 * Compares the exact text that visitors write, without running it. It covers OracleVisitor and
 * MsSqlVisitor, renderings that only MySqlVisitor or SqliteVisitor produce, and parenthesising
 * through the plain ToSqlVisitor. assertSql walks alternating pairs of input and expected SQL,
 * wrapping each input with Expression.of so that plain values and nodes can be mixed. Column types
 * are compared across five visitors on one CREATE TABLE. SqlTemplate is tested for its placeholder
 * rules and by running a template on the live databases through ExpressionTest's table.
 */
package fr.renrotor.fnh.querybuilder;

import fr.renrotor.fnh.querybuilder.nodes.Column;
import fr.renrotor.fnh.querybuilder.nodes.Constraint;
import fr.renrotor.fnh.querybuilder.nodes.DateSubPart;
import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType.Type;
import fr.renrotor.fnh.querybuilder.nodes.LastValue;
import fr.renrotor.fnh.querybuilder.nodes.OverClause;
import fr.renrotor.fnh.querybuilder.nodes.SqlTemplate;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.CreateStatement;
import fr.renrotor.fnh.querybuilder.visitors.MsSqlVisitor;
import fr.renrotor.fnh.querybuilder.visitors.MySqlVisitor;
import fr.renrotor.fnh.querybuilder.visitors.OracleVisitor;
import fr.renrotor.fnh.querybuilder.visitors.PgSqlVisitor;
import fr.renrotor.fnh.querybuilder.visitors.SqliteVisitor;
import fr.renrotor.fnh.querybuilder.visitors.ToSqlVisitor;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.sql.Connection;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Pattern;

import static fr.renrotor.fnh.querybuilder.Databases.MARIADB;
import static fr.renrotor.fnh.querybuilder.Databases.POSTGRESQL;
import static fr.renrotor.fnh.querybuilder.Databases.SQLITE;
import static fr.renrotor.fnh.querybuilder.ExpressionTest.D;
import static fr.renrotor.fnh.querybuilder.ExpressionTest.ID;
import static fr.renrotor.fnh.querybuilder.ExpressionTest.N;
import static fr.renrotor.fnh.querybuilder.ExpressionTest.NAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/**
 * The SQL text the visitors write, for the databases that do not run here and for the rules the
 * renderings share.
 */
class DialectTextTest {

    /**
     * Arguments come in pairs: the even index holds the input and the next index holds its
     * expected text. An odd-length array therefore fails with ArrayIndexOutOfBoundsException at
     * its last input.
     */
    private static void assertSql(Visitor visitor, Object... expressionsAndSql) {
        for (int i = 0; i < expressionsAndSql.length; i += 2) {
            assertEquals(expressionsAndSql[i + 1], Expression.of(expressionsAndSql[i]).toSql(visitor));
        }
    }

    @Test
    void oracleExpressions() {
        // Columns come from ExpressionTest's table t, so names are qualified as "t"."id", and the
        // alias is written without AS. GregorianCalendar months count from zero, so (2020, 0, 5)
        // is 5 January 2020, written with a day-only TO_DATE mask. A string with a time gets the
        // HH24:MI:SS mask. With the fr locale, NLS_NUMERIC_CHARACTERS makes the comma the decimal
        // separator, and the sign is written by a CASE in front of the formatted absolute value.
        assertSql(new OracleVisitor(),
                ID.as("x"), "\"t\".\"id\" \"x\"",
                Expression.of(true), "1",
                Expression.of(new GregorianCalendar(2020, 0, 5).getTime()), "TO_DATE('2020-01-05', 'YYYY-MM-DD')",
                ID.cast(Type.STRING), "TO_CHAR(\"t\".\"id\")",
                StringExpressions.locate("b", NAME, 2), "INSTR(\"t\".\"name\", 'b', 2)",
                StringExpressions.substring(NAME, 2), "SUBSTR(\"t\".\"name\", 2)",
                DateExpressions.weekday(D), "MOD(TO_CHAR(\"t\".\"d\", 'D') + 5, 7) + 1",
                DateExpressions.add(D, 2, DateSubPart.Kind.MONTH), "(\"t\".\"d\" + INTERVAL '2' MONTH)",
                DateExpressions.formatDate(D, "%d/%m/%Y"), "TO_CHAR(\"t\".\"d\", 'DD/MM/YYYY')",
                DateExpressions.dateDuration("2020-01-01", "2020-03-01"),
                "TO_DATE('2020-03-01', 'YYYY-MM-DD HH24:MI:SS') - TO_DATE('2020-01-01', 'YYYY-MM-DD HH24:MI:SS')",
                DateExpressions.add(new GregorianCalendar(2020, 0, 5).getTime(), 2, DateSubPart.Kind.DAY),
                "(TO_DATE('2020-01-05', 'YYYY-MM-DD') + INTERVAL '2' DAY)",
                DateExpressions.add("2020-01-05 13:00:00", 2, DateSubPart.Kind.DAY),
                "(TO_DATE('2020-01-05 13:00:00', 'YYYY-MM-DD HH24:MI:SS') + INTERVAL '2' DAY)",
                Expressions.groupConcat(NAME, ","), "LISTAGG(\"t\".\"name\", ',') WITHIN GROUP (ORDER BY 1)",
                StringExpressions.regexpMatch(NAME, "^b"), "REGEXP_LIKE(\"t\".\"name\", '^b')",
                StringExpressions.regexpMatch(NAME, Pattern.compile("it's")), "REGEXP_LIKE(\"t\".\"name\", 'it''s')",
                StringExpressions.collateMatchCi(NAME, "B"), "LOWER(\"t\".\"name\") LIKE LOWER('B')",
                Expressions.lastValue(NAME), "LAST_VALUE(\"t\".\"name\") OVER()",
                Expressions.lastValue(NAME, LastValue.NullsDirective.IGNORE, new OverClause(List.of(), List.of(ID.asc()))),
                "LAST_VALUE(\"t\".\"name\") IGNORE NULLS OVER( ORDER BY \"t\".\"id\" ASC)",
                NumberExpressions.format(N, "%.2f", "fr"),
                "('' || ('' || CASE WHEN \"t\".\"n\" < 0 THEN '-' ELSE '' END || '' || TO_CHAR(ABS(\"t\".\"n\"), "
                        + "'FM999G999G999G999G990D90', 'NLS_NUMERIC_CHARACTERS=,.') || '') || '')");
    }

    @Test
    void sqlServerExpressions() {
        // Brackets quote identifiers and false becomes 0. For the width of 5, the formatted
        // absolute value is measured and 1 is added for a minus sign, and spaces are padded in
        // front while that total is under 5. For n = -2, FORMAT gives 2.0, the length is 3 plus 1,
        // so one space gives " -2.0". The locale en_US is written as en-US.
        assertSql(new MsSqlVisitor(),
                Expression.of(false), "0",
                StringExpressions.length(NAME), "LEN([t].[name])",
                Expressions.concat(List.of(NAME, ID)), "CONCAT([t].[name], [t].[id])",
                Expressions.repeat("x", 3), "REPLICATE('x', 3)",
                ID.cast(Type.DATETIME), "CAST([t].[id] AS DATETIME2)",
                DateExpressions.month(D), "DATEPART(MONTH, [t].[d])",
                DateExpressions.add(D, 2, DateSubPart.Kind.WEEK), "DATEADD(WEEK, 2, [t].[d])",
                DateExpressions.dateDuration("2020-01-01", "2020-03-01", DateSubPart.Kind.WEEK), "DATEDIFF(WEEK, '2020-01-01', '2020-03-01')",
                DateExpressions.formatDate(D, "%d/%m/%Y"), "FORMAT([t].[d], 'dd/MM/yyyy')",
                NumberExpressions.log(8, 2), "LOG(8, 2)",
                Expressions.groupConcat(NAME, ","), "(STRING_AGG([t].[name], ',') WITHIN GROUP (ORDER BY [t].[name]))",
                StringExpressions.collateMatchCiAi(NAME, "B"), "([t].[name] COLLATE Latin1_General_CI_AI) = ('B' COLLATE Latin1_General_CI_AI)",
                StringExpressions.collate(NAME, false, true, "French_CI_AS"), "[t].[name] COLLATE French_CS_AI",
                StringExpressions.regexpMatch(NAME, "^b"), "REGEXP_LIKE([t].[name], '^b')",
                Expressions.firstValue(NAME), "FIRST_VALUE([t].[name]) OVER()",
                NumberExpressions.format(N, "%5.1f", "en_US"),
                "CONCAT('', CONCAT(CASE WHEN ABS(5) - ((LEN(FORMAT(ABS([t].[n]), 'N1', 'en-US'))) + (CASE WHEN [t].[n] < 0 "
                        + "THEN 1 ELSE 0 END)) > 0 THEN REPLICATE(' ', ABS(5) - ((LEN(FORMAT(ABS([t].[n]), 'N1', 'en-US'))) + "
                        + "(CASE WHEN [t].[n] < 0 THEN 1 ELSE 0 END))) ELSE '' END, CASE WHEN [t].[n] < 0 THEN '-' ELSE '' END, '', "
                        + "FORMAT(ABS([t].[n]), 'N1', 'en-US'), ''), '')");
    }

    @Test
    void mySqlOnlyRenderings() {
        // Java Pattern flags become a match-type string, with CASE_INSENSITIVE and MULTILINE
        // giving 'im'. collate with both flags true turns the base name latin1 into latin1_bin.
        // MsSqlVisitor turned false, true on French_CI_AS into French_CS_AI.
        assertSql(new MySqlVisitor(),
                ID.cast(Type.INTEGER), "CAST(`t`.`id` AS SIGNED)",
                StringExpressions.regexReplace(NAME, Pattern.compile("b", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE), "x"),
                "REGEXP_REPLACE(`t`.`name`, 'b', 'x', 1, 0, 'im')",
                StringExpressions.regexInstr(NAME, "b"), "REGEXP_INSTR(`t`.`name`, 'b', 1, 1, 0)",
                StringExpressions.collateMatchCiAi(NAME, "B"), "(`t`.`name` COLLATE utf8mb4_0900_ai_ci) = ('B' COLLATE utf8mb4_0900_ai_ci)",
                StringExpressions.collate(NAME, true, true, "latin1"), "`t`.`name` COLLATE latin1_bin",
                DateExpressions.dateDuration("2020-01-01", "2020-03-01", DateSubPart.Kind.MONTH), "TIMESTAMPDIFF(MONTH, '2020-01-01', '2020-03-01')");
    }

    @Test
    void sqliteOnlyRenderings() {
        // strftime patterns pass through unchanged, even %B and %b, and regexpMatch becomes the
        // REGEXP operator with its quote doubled. regexReplace writes 0 in the last position,
        // where MySqlVisitor writes a flags string.
        assertSql(new SqliteVisitor(),
                DateExpressions.formatDate(D, "%B %b"), "strftime('%B %b', `t`.`d`)",
                StringExpressions.regexpMatch(NAME, Pattern.compile("it's")), "`t`.`name` REGEXP 'it''s'",
                StringExpressions.regexReplace(NAME, NAME, "x"), "REGEXP_REPLACE(`t`.`name`, `t`.`name`, 'x', 1, 0, 0)");
    }

    @Test
    void parenthesesFollowPrecedence() {
        // A nested operand of lower precedence is wrapped, as in (id + 1) * 2, while a higher one
        // is not, as in id * 2 + 1. A subtraction nested on either side of another subtraction is
        // wrapped. eq with null becomes IS NULL, notEq writes !=, and NOT wraps its operand with
        // no space.
        assertSql(new ToSqlVisitor(),
                NumberExpressions.sub(ID, NumberExpressions.sub(N, 1)), "`t`.`id` - (`t`.`n` - 1)",
                NumberExpressions.sub(NumberExpressions.sub(ID, N), 1), "(`t`.`id` - `t`.`n`) - 1",
                NumberExpressions.mul(NumberExpressions.add(ID, 1), 2), "(`t`.`id` + 1) * 2",
                NumberExpressions.add(NumberExpressions.mul(ID, 2), 1), "`t`.`id` * 2 + 1",
                BooleanExpressions.and(BooleanExpressions.or(ID.eq(1), N.eq(null)), NAME.notEq("x")),
                "(`t`.`id` = 1 OR `t`.`n` IS NULL) AND `t`.`name` != 'x'",
                BooleanExpressions.not(BooleanExpressions.and(ID.eq(1), N.eq(2))), "NOT(`t`.`id` = 1 AND `t`.`n` = 2)",
                NumberExpressions.add(ID, 1).as("next"), "`t`.`id` + 1 AS `next`");
    }

    @Test
    void columnTypesInDdl() {
        // One column per type factory, so each visitor's whole type mapping is checked on the same
        // statement; specific("uuid") passes its name through unchanged.
        Table t = new Table("t");
        CreateStatement create = new CreateStatement("t", List.of(new Column(t, "a", ExpressionType.tinyint()),
                new Column(t, "b", ExpressionType.bigint()), new Column(t, "c", ExpressionType.string(40)),
                new Column(t, "d", ExpressionType.decimal(8, 3)), new Column(t, "e", ExpressionType.floating(32)),
                new Column(t, "f", ExpressionType.text()), new Column(t, "g", ExpressionType.datetime()),
                new Column(t, "h", ExpressionType.bool()), new Column(t, "i", ExpressionType.specific("uuid"))));
        // MySqlVisitor and SqliteVisitor write DECIMAL(8,3) and one space after sized types. The
        // other three write DECIMAL(8, 3) and two spaces, and these strings fix that spacing
        // exactly.
        assertEquals("CREATE TABLE `t` (`a` TINYINT , `b` BIGINT , `c` VARCHAR(40) , `d` DECIMAL(8,3) , `e` FLOAT , "
                + "`f` TEXT , `g` DATETIME , `h` BOOLEAN , `i` uuid )", create.toSql(new MySqlVisitor()));
        assertEquals("CREATE TABLE \"t\" (\"a\" smallint , \"b\" bigint , \"c\" VARCHAR(40)  , \"d\" DECIMAL(8, 3)  , "
                + "\"e\" float4 , \"f\" text , \"g\" TIMESTAMP , \"h\" BOOLEAN , \"i\" uuid )", create.toSql(new PgSqlVisitor()));
        // OracleVisitor maps tinyint, bigint and bool to NUMBER(3), NUMBER(19) and NUMBER(1), and
        // text to CLOB.
        assertEquals("CREATE TABLE \"t\" (\"a\" NUMBER(3) , \"b\" NUMBER(19) , \"c\" VARCHAR2(40)  , \"d\" DECIMAL(8, 3)  , "
                + "\"e\" FLOAT(32) , \"f\" CLOB , \"g\" TIMESTAMP , \"h\" NUMBER(1) , \"i\" uuid )", create.toSql(new OracleVisitor()));
        assertEquals("CREATE TABLE [t] ([a] TINYINT , [b] BIGINT , [c] VARCHAR(40)  , [d] DECIMAL(8, 3)  , [e] FLOAT , "
                + "[f] TEXT , [g] DATETIME , [h] BIT , [i] uuid )", create.toSql(new MsSqlVisitor()));
        assertEquals("CREATE TABLE `t` (`a` TINYINT , `b` BIGINT , `c` VARCHAR(40) , `d` DECIMAL(8,3) , `e` FLOAT , "
                + "`f` TEXT , `g` DATETIME , `h` BOOLEAN , `i` uuid )", create.toSql(new SqliteVisitor()));
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void templatesFillTheirPlaceholders(String database) throws Exception {
        // %{n} picks the n-th argument, counting from 0, and %% writes one percent sign. An
        // argument may be used more than once, so row id 1, name bob gives bob%1bob.
        try (Connection connection = ExpressionTest.fill(database)) {
            ExpressionTest.check(connection, new SqlTemplate("CONCAT(%{1}, '%%', %{0}, %{1})", ID, NAME),
                    List.of("bob%1bob", "Ann%2Ann"));
        }
    }

    @Test
    void templateRules() {
        // A template with no placeholder comes back unchanged.
        assertEquals("no placeholder", new SqlTemplate("no placeholder").toSql());
        // %% collapses to a single %, while %{0} is replaced by the rendered column.
        assertEquals("100% of `t`.`id`", new SqlTemplate("100%% of %{0}", ID).toSql());
        // A lone % not followed by { is kept as is. The preemptive timeout fails the test after
        // five seconds if rendering it does not return.
        assertEquals("5 % x", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new SqlTemplate("5 % x").toSql()));
        // A string argument is written as a quoted literal with its quote doubled, at each place
        // it is used.
        assertEquals("'it''s' = 'it''s'", new SqlTemplate("%{0} = %{0}", "it's").toSql());
        // Index 1 with only one argument throws instead of writing text.
        assertThrows(IndexOutOfBoundsException.class, () -> new SqlTemplate("%{1}", ID).toSql());
    }
}
