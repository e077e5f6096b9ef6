/*
 * Tests SELECT statements from the query builder in two ways: by running them on SQLite,
 * PostgreSQL and MariaDB and checking the rows, and by comparing the SQL strings that the Oracle,
 * SQL Server and default visitors produce. fill gives every database test the same six people and
 * four departments. One person has no department and one department has nobody, so each join's row
 * count can be worked out by hand. The non-database tests also check that merge, group and reset
 * leave the statement they are called on unchanged.
 */
package fr.renrotor.fnh.querybuilder;

import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.nodes.statements.Query;
import fr.renrotor.fnh.querybuilder.nodes.statements.SelectStatement;
import fr.renrotor.fnh.querybuilder.visitors.MsSqlVisitor;
import fr.renrotor.fnh.querybuilder.visitors.OracleVisitor;
import fr.renrotor.fnh.querybuilder.visitors.ToSqlVisitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import static fr.renrotor.fnh.querybuilder.Databases.MARIADB;
import static fr.renrotor.fnh.querybuilder.Databases.POSTGRESQL;
import static fr.renrotor.fnh.querybuilder.Databases.SQLITE;
import static fr.renrotor.fnh.querybuilder.Databases.execute;
import static fr.renrotor.fnh.querybuilder.Databases.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SelectTest {
    /**
     * Unaliased tables shared by the tests; the rows come from fill, not from these objects.
     */
    private final Table people = new Table("people");
    private final Table depts = new Table("depts");

    /**
     * Drops before creating so that reruns start from the same rows, and returns the open
     * connection for the caller to close.
     */
    private Connection fill(String database) throws Exception {
        Connection connection = Databases.open(database);
        execute(connection, "DROP TABLE IF EXISTS people", "DROP TABLE IF EXISTS depts",
                "CREATE TABLE people (id INTEGER, name VARCHAR(20), dept INTEGER)",
                "CREATE TABLE depts (id INTEGER, label VARCHAR(20))",
                "INSERT INTO people VALUES (1, 'Ada', 1), (2, 'Alan', 1), (3, 'Grace', 2), (4, 'Edsger', 3), "
                        + "(5, 'Barbara', NULL), (6, 'Linus', 2)",
                "INSERT INTO depts VALUES (1, 'math'), (2, 'navy'), (3, 'logic'), (4, 'empty')");
        return connection;
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void selectWithEveryClauseReturnsItsRows(String database) throws Exception {
        try (Connection connection = fill(database)) {
            // Ada and Alan in math, Grace in navy once Edsger and Linus are filtered out; navy
            // comes first in descending order and the offset skips it.
            SelectStatement query = people.query()
                    .select(depts.get("label").as("dept"), people.get("id").count().as("n"))
                    .join(depts, depts.get("id").eq(people.get("dept")))
                    .where(people.get("id").notEq(4)).where(people.get("name").notEq("Linus"))
                    .group(depts.get("label"))
                    .having(NumberExpressions.gteq(people.get("id").count(), 1))
                    .order(depts.get("label").desc()).limit(1).offset(1);
            // Rows come back as maps keyed by the aliases dept and n.
            List<Map<String, Object>> result = query.getMapResult(connection);
            assertEquals(1, result.size());
            assertEquals("math", result.get(0).get("dept"));
            // The count is compared as text, so the check does not depend on the numeric type each
            // driver returns.
            assertEquals("2", Databases.text(result.get(0).get("n")));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void aliasesSubqueriesAndCtesRead(String database) throws Exception {
        try (Connection connection = fill(database)) {
            // Aliased table; its columns are qualified as p while the rows still come from people.
            Table p = new Table("people", "p");
            assertEquals(List.of(List.of("Grace")), rows(connection, p.query().select(p.get("name")).where(p.get("id").eq(3))));

            Table d = new Table("d");
            // Counts per dept: 1→2, 2→2, 3→1, null→1.
            SelectStatement perDept = people.query().select(people.get("dept"), people.get("id").count().as("n"))
                    .group(people.get("dept"));
            // The grouped query becomes a derived table aliased d, and Table d names its columns.
            // Only the counts above 1 remain, which are depts 1 and 2.
            SelectStatement crowded = new SelectStatement(perDept.as("d")).select(d.get("dept"))
                    .where(NumberExpressions.gt(d.get("n"), 1)).order(d.get("dept").asc());
            assertEquals(List.of(List.of("1"), List.of("2")), rows(connection, crowded));

            Table navy = new Table("navy");
            // The CTE named navy holds the people in dept 2 (Grace and Linus), and distinct folds
            // their two dept values into one row.
            SelectStatement withCte = navy.query().with("navy", people.query().where(people.get("dept").eq(2)))
                    .select(navy.get("dept")).distinct();
            assertEquals(List.of(List.of("2")), rows(connection, withCte));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void joinKindsMatchTheirRows(String database) throws Exception {
        try (Connection connection = fill(database)) {
            Expression on = depts.get("id").eq(people.get("dept"));
            SelectStatement all = people.query().select(people.get("id"));
            // Inner join gives 5 rows because Barbara has no dept. Left join keeps all 6 people.
            // Right join gives 5 matches plus the empty dept 4, so 6. Cross join gives 6 × 4 = 24.
            assertEquals(5, all.join(depts, on).getArrayResult(connection).size());
            assertEquals(6, all.leftJoin(depts, on).getArrayResult(connection).size());
            assertEquals(6, all.rightJoin(depts, on).getArrayResult(connection).size());
            assertEquals(24, all.crossJoin(depts).getArrayResult(connection).size());
            if (!database.equals(MARIADB)) { // MariaDB has no FULL JOIN
                // 5 matches plus Barbara plus the empty dept gives 7.
                assertEquals(7, all.fullJoin(depts, on).getArrayResult(connection).size());
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {SQLITE, POSTGRESQL, MARIADB})
    void unionAndUnionAllOfQueries(String database) throws Exception {
        try (Connection connection = fill(database)) {
            // The first query returns the depts of ids 1 and 2, which are 1 and 1, and the second
            // returns 1. UNION removes duplicates and leaves 1 row, while UNION ALL keeps all 3.
            List<Query> queries = List.of(people.query().select(people.get("dept")).order(people.get("id").asc()).limit(2),
                    depts.query().select(depts.get("id")).where(depts.get("id").eq(1)));
            assertEquals(1, count(connection, Expressions.union(queries)));
            assertEquals(3, count(connection, Expressions.unionAll(queries)));
        }
    }

    /**
     * Wraps the union's SQL, in the connection's dialect, in a derived table aliased u and reads
     * the single COUNT(*) value.
     */
    private static int count(Connection connection, Expression union) throws Exception {
        var result = connection.createStatement().executeQuery("SELECT COUNT(*) FROM (" + union.toSql(connection) + ") u");
        result.next();
        return result.getInt(1);
    }

    @Test
    void distinctAndPagingInOracleAndSqlServer() {
        SelectStatement query = people.query().select(people.get("name")).distinct().limit(5).offset(10);
        // Oracle paging is done with nested ROWNUM: the inner query keeps rows up to offset plus
        // limit, 10 + 5 = 15, and the outer one keeps rnum > 10, which leaves rows 11 to 15.
        assertEquals("SELECT \"people\".* FROM (SELECT \"people\".*, ROWNUM as rnum FROM (SELECT DISTINCT \"people\".\"name\" "
                        + "FROM \"people\") \"people\" WHERE ROWNUM <= 15) \"people\" WHERE rnum > 10",
                query.toSql(new OracleVisitor()));
        // SQL Server allows OFFSET only after ORDER BY, so ORDER BY 1 appears although the query
        // has no order of its own.
        assertEquals("SELECT DISTINCT [people].[name] FROM [people] ORDER BY 1 OFFSET 10 ROWS FETCH NEXT 5 ROWS ONLY",
                query.toSql(new MsSqlVisitor()));
        Table p = new Table("people", "p");
        // With a limit and no offset, the outer rnum filter is left out.
        assertEquals("SELECT \"p\".* FROM (SELECT \"p\".*, ROWNUM as rnum FROM (SELECT \"p\".* FROM \"people\" \"p\") \"p\" "
                + "WHERE ROWNUM <= 5) \"p\"", p.query().limit(5).toSql(new OracleVisitor()));
    }

    @Test
    void repeatedWheresAndMergeAndTogether() {
        SelectStatement base = people.query().select(people.get("id")).where(people.get("id").eq(1));
        SelectStatement other = people.query().select(people.get("name")).where(people.get("dept").eq(2))
                .order(people.get("name").asc());
        // merge appends other's select list, joins the two WHERE clauses with AND, and takes
        // other's ORDER BY; the default visitor quotes names with backticks.
        assertEquals("SELECT `people`.`id`, `people`.`name` FROM `people` WHERE `people`.`id` = 1 AND "
                + "`people`.`dept` = 2 ORDER BY `people`.`name` ASC", base.merge(other).toSql());
        // The GROUP BY and HAVING on the receiving statement are kept through the merge.
        assertEquals("SELECT `people`.`id`, `people`.`name` FROM `people` WHERE `people`.`id` = 1 AND `people`.`dept` = 2 "
                + "GROUP BY `people`.`id` HAVING (COUNT(`people`.`id`)) > 0 ORDER BY `people`.`name` ASC",
                base.group(people.get("id")).having(NumberExpressions.gt(people.get("id").count(), 0)).merge(other).toSql());
        // The result has neither WHERE nor GROUP BY, and the next line shows base still printing
        // its WHERE, so neither group nor reset changed base.
        assertEquals("SELECT `people`.`id` FROM `people`", base.reset("where").toSql());
        assertEquals("SELECT `people`.`id` FROM `people` WHERE `people`.`id` = 1", base.toSql());
    }

    @Test
    void aReusedVisitorStartsEachStatementAfresh() {
        // The same visitor renders two statements; the second output must carry nothing left over
        // from the first.
        ToSqlVisitor visitor = new ToSqlVisitor();
        people.query().toSql(visitor);
        assertEquals("SELECT `depts`.* FROM `depts`", depts.query().toSql(visitor));
    }
}
