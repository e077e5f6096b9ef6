/*
 * Builds a two-column table through Schema.createTable, fills it with a multi-row InsertStatement
 * rendered against the open connection, then runs a SelectStatement and prints its rows as maps.
 * The same SelectStatement node tree is then rendered by four visitors in turn, so one built query
 * yields one text per dialect.
 */
import fr.renrotor.fnh.querybuilder.NumberExpressions;
import fr.renrotor.fnh.querybuilder.Schema;
import fr.renrotor.fnh.querybuilder.nodes.Column;
import fr.renrotor.fnh.querybuilder.nodes.Constraint;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.nodes.statements.InsertStatement;
import fr.renrotor.fnh.querybuilder.nodes.statements.SelectStatement;
import fr.renrotor.fnh.querybuilder.visitors.MsSqlVisitor;
import fr.renrotor.fnh.querybuilder.visitors.MySqlVisitor;
import fr.renrotor.fnh.querybuilder.visitors.OracleVisitor;
import fr.renrotor.fnh.querybuilder.visitors.PgSqlVisitor;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

/**
 * Creates a table in an in-memory SQLite database, fills it, reads it back, then prints one SELECT
 * as each database would take it.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // An in-memory SQLite database lives only as long as its connection, so closing it here
        // also discards the table.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            Table people = new Table("people");
            Schema.from(connection).createTable("people", List.of(
                    new Column(people, "id", ExpressionType.integer(), List.of(new Constraint(Constraint.Kind.PRIMARY_KEY))),
                    new Column(people, "name", ExpressionType.string(50))));
            // Each inner list is one row whose values line up with the column names id and name,
            // giving three rows.
            String insert = new InsertStatement(people, List.of("id", "name"),
                    List.of(List.of(1, "Ada"), List.of(2, "Grace"), List.of(3, "Edsger"))).toSql(connection);
            connection.createStatement().execute(insert);

            // Only ids above 1 pass the filter, so Grace and Edsger remain, ordered by name as
            // Edsger then Grace; with three rows the limit of 10 cuts nothing.
            SelectStatement query = people.query().select(people.get("name"))
                    .where(NumberExpressions.gt(people.get("id"), 1)).order(people.get("name").asc()).limit(10);
            System.out.println(query.getMapResult(connection));
            // The visitors write the same tree with different identifier quoting, so the printed
            // lines differ per dialect.
            for (Visitor visitor : List.of(new PgSqlVisitor(), new MySqlVisitor(), new OracleVisitor(), new MsSqlVisitor())) {
                System.out.println(visitor.getClass().getSimpleName() + ": " + query.toSql(visitor));
            }
        }
    }
}
