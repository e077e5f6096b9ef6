/*
 * Reads a database's tables, columns, comments and key and index constraints through JDBC metadata
 * into an in-memory model, and runs DDL changes through an SQL dialect visitor chosen from the
 * database product name. Construction picks the visitor first, reads tables and their columns
 * next, and attaches constraints last. Loaded instances are cached by schema and URL, and each
 * lookup rebinds the cached instance to the caller's connection. Mutating methods run their SQL
 * before touching the cached lists, so a statement that throws stops the method before the model
 * changes for that step.
 */
package fr.renrotor.fnh.querybuilder;

import fr.renrotor.fnh.querybuilder.nodes.Column;
import fr.renrotor.fnh.querybuilder.nodes.Constraint;
import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
import fr.renrotor.fnh.querybuilder.nodes.SqlTemplate;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.AddConstraint;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.AlterStatement;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.CommentStatement;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.CreateStatement;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.DropStatement;
import fr.renrotor.fnh.querybuilder.nodes.statements.Query;
import fr.renrotor.fnh.querybuilder.visitors.MsSqlVisitor;
import fr.renrotor.fnh.querybuilder.visitors.MySqlVisitor;
import fr.renrotor.fnh.querybuilder.visitors.OracleVisitor;
import fr.renrotor.fnh.querybuilder.visitors.PgSqlVisitor;
import fr.renrotor.fnh.querybuilder.visitors.SqliteVisitor;
import fr.renrotor.fnh.querybuilder.visitors.ToSqlVisitor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Schema {

    /**
     * Cache of loaded schemas keyed by "<schema>||<url>". Entries are never removed, only
     * overwritten when from is called with reload set to true.
     */
    private static Map<String, Schema> schemas = new HashMap<>();

    /**
     * Replaced on every call to from, so later DDL runs on the connection most recently passed in.
     */
    private java.sql.Connection connection;
    /**
     * The connection's schema, or the user name when the driver reports none. It is the schema
     * pattern for every metadata lookup.
     */
    private String schema;
    private ToSqlVisitor visitor;
    private List<Table> tables;
    /**
     * Keyed by table name and kept in insertion order. Each value is the live list that getColumns
     * returns and that the column methods change.
     */
    private Map<String, List<Column>> columns;
    /**
     * Table name to column name to comment, filled lazily while columns are read.
     */
    private Map<String, Map<String, String>> comments;
    private static final Logger logger = LoggerFactory.getLogger(Schema.class);

    /**
     * Order matters: ignoreTable and getColumnComment branch on the visitor, getColumnComment
     * needs the comments map, and setColumnConstraints needs the columns map that extractTables
     * fills.
     */
    private Schema(java.sql.Connection connection) throws SQLException {
        this.connection = connection;
        this.visitor = getVisitor(connection);

        this.comments = new HashMap<>();

        extractTables();
        setColumnConstraints();
    }

    public static Schema from(java.sql.Connection connection) throws SQLException {
        return from(connection, null, false);
    }

    /**
     * Behaves exactly like from(connection) and reuses any cached instance.
     */
    public static Schema from(java.sql.Connection connection, Logger logger) throws SQLException {

        return from(connection, null, false);
    }

    /**
     * A null getSchema result gives a key starting "null||". reload must not be null because it is
     * unboxed. When true, it skips the cache lookup and overwrites the cached entry with a freshly
     * loaded schema.
     */
    public static Schema from(java.sql.Connection connection, Logger logger, Boolean reload) throws SQLException {
        String key = connection.getSchema() + "||" + connection.getMetaData().getURL();
        Schema s = reload ? null : schemas.get(key);
        if (s == null) {
            s = new Schema(connection);
            schemas.put(key, s);
        }
        // Set even on a cache hit, so the shared instance runs later statements on this caller's
        // connection.
        s.connection = connection;
        return s;
    }

    public List<Table> getTables() {
        return tables;
    }

    /**
     * Exact, case-sensitive match against the cached list; returns null when nothing matches.
     */
    public Table getTable(String tableName) {
        return tables.stream().filter(t -> t.getName().equals(tableName)).findFirst().orElse(null);
    }

    public List<Column> getColumns(String tableName) {
        return columns.get(tableName);
    }

    /**
     * An unknown table makes columns.get return null, and the stream call then throws
     * NullPointerException. An unknown column returns null.
     */
    public Column getColumn(String tableName, String columnName) {
        return columns.get(tableName).stream().filter(c -> c.getName().equals(columnName)).findFirst().orElse(null);
    }

    private void extractTables() throws SQLException {
        // Both collections are recreated, so rereading never duplicates tables or columns.
        tables = new ArrayList<>();
        columns = new LinkedHashMap<>();

        DatabaseMetaData metaData = connection.getMetaData();

        String dbSchema = connection.getSchema();

        if (dbSchema == null || dbSchema.isEmpty()) {
            dbSchema = connection.getMetaData().getUserName();
        }

        schema = dbSchema;

        ResultSet dbTables = null;
        try {
            // The "%" pattern matches every table name. The type filter "TABLE" leaves out views
            // and other object types.
            dbTables = metaData.getTables(connection.getCatalog(), schema, "%", new String[] { "TABLE" });

            while (dbTables.next()) {
                String tableName = dbTables.getString("TABLE_NAME");

                if (!ignoreTable(tableName)) {
                    Table t = new Table(tableName);
                    tables.add(t);
                    // Columns are read with a second metadata query while this result set is still
                    // open.
                    columns.put(tableName, getColumnsFromDb(t));
                }
            }

        } finally {
            if (dbTables != null) {
                dbTables.close();
            }
        }
    }

    /**
     * && binds tighter than ||, so the Oracle rule and the SQL Server rule are separate
     * alternatives. For example, "BIN$X1" is skipped on Oracle, "#tmp" is skipped on SQL Server,
     * and every other dialect keeps all tables.
     */
    private boolean ignoreTable(String tableName) {
        return visitor instanceof OracleVisitor
                && (tableName.contains("$") 
                        || tableName.startsWith("LOGMNR") 
                        || tableName.equals("HELP") 
                        || tableName.equals("SQLPLUS_PRODUCT_PROFILE")) 
                || visitor instanceof MsSqlVisitor && tableName.startsWith("#");
    }

    /**
     * On Oracle and SQL Server, the first column of a table not yet in the comments map triggers
     * one bulk query that loads comments for every table it returns. Later columns of that table
     * then read from the map. Other databases take the comment from this column's own metadata
     * row.
     */
    private String getColumnComment(ResultSet dbColumn, String tableName, String columnName) throws SQLException {
        if (visitor instanceof OracleVisitor) {
            if (!comments.containsKey(tableName)) {
                // Rows arrive as table name, column name and comment, read by position 0, 1 and 2.
                String sql = "SELECT table_name, column_name, comments FROM user_col_comments";
                for (List<Object> row : execQuery(sql)) {
                    if (!comments.containsKey(row.get(0))) {
                        comments.put((String) row.get(0), new HashMap<>());
                    }
                    comments.get(row.get(0)).put((String) row.get(1), (String) row.get(2));
                }
            }
        } else if (visitor instanceof MsSqlVisitor) {
            if (!comments.containsKey(tableName)) {
                // The left join keeps columns that have no MS_Description property, so their
                // comment is stored as null.
                String sql = new SqlTemplate("SELECT table_name = OBJECT_NAME(c.object_id), column_name = c.name, [description] = ep.value\n" +
                        "FROM sys.columns c\n" +
                        "LEFT JOIN sys.extended_properties ep\n" +
                        "    ON ep.major_id = c.object_id AND ep.minor_id = c.column_id\n" +
                        "    AND ep.name = 'MS_Description'")
                        .toSql(visitor);

                for (List<Object> row : execQuery(sql)) {
                    if (!comments.containsKey(row.get(0))) {
                        comments.put((String) row.get(0), new HashMap<>());
                    }
                    comments.get(row.get(0)).put((String) row.get(1), (String) row.get(2));
                }
            }
        } else {
            if (!comments.containsKey(tableName)) {
                comments.put(tableName, new HashMap<>());
            }
            // REMARKS is read from the current row, so dbColumn must still be positioned on this
            // column.
            comments.get(tableName).put(columnName, dbColumn.getString("REMARKS"));
        }
        // Tables missing from the bulk results fall back to an empty map, which gives a null
        // comment instead of an exception.
        return comments.getOrDefault(tableName, Map.of()).get(columnName);
    }

    private List<Column> getColumnsFromDb(Table table) throws SQLException {
        List<Column> result = new ArrayList<>();

        DatabaseMetaData metaData = connection.getMetaData();
        ResultSet dbColumns = null;
        try {
            dbColumns = metaData.getColumns(connection.getCatalog(), schema, table.getName(), "%");
            while (dbColumns.next()) {
                String columnName = dbColumns.getString("COLUMN_NAME");
                String dbColumnType = dbColumns.getString("TYPE_NAME");
                
                String comment = getColumnComment(dbColumns, table.getName(), columnName);

                // JDBC getInt returns 0 for SQL NULL, so a type without a size or scale is passed
                // as 0. A VARCHAR(255), for example, is passed as ("VARCHAR", 255, 0).
                ExpressionType columnType = getVisitor().getTypeWithOptions(dbColumnType, dbColumns.getInt("COLUMN_SIZE"), dbColumns.getInt("DECIMAL_DIGITS"));

                Column column = new Column(table, columnName, columnType, dbColumnType, comment);

                // Only columnNoNulls adds NOT_NULL. columnNullableUnknown is treated as nullable.
                if (dbColumns.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls) {
                    column.getConstraints().add(new Constraint(Constraint.Kind.NOT_NULL));
                }
                // A MySQL MODIFY drops what it does not restate, so AUTO_INCREMENT is recorded to be
                // restated.
                if (visitor instanceof MySqlVisitor && "YES".equals(dbColumns.getString("IS_AUTOINCREMENT"))) {
                    column.getConstraints().add(new Constraint(Constraint.Kind.AUTO_INCREMENT));
                }

                result.add(column);
            }
        } finally {
            if (dbColumns != null) {
                dbColumns.close();
            }
        }

        return result;
    }

    /**
     * Primary keys are read before indexes because the non-Oracle index loop skips primary-key
     * columns.
     */
    private void setColumnConstraints() throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();

        for (Table table : tables) {
            ResultSet pk = null;
            try {
                // A null catalog does not narrow the lookup by catalog, unlike the table and
                // column lookups, which pass the connection's catalog.
                pk = metaData.getPrimaryKeys(null, schema, table.getName());
                while (pk.next()) {
                    String columnName = pk.getString("COLUMN_NAME");
                    if (columnName != null) {
                        Column column = getColumn(table.getName(), columnName);
                        column.getConstraints().add(new Constraint(Constraint.Kind.PRIMARY_KEY));
                        // A primary-key column is always marked NOT_NULL, and the check keeps that
                        // constraint from being added twice.
                        if (!column.getConstraints().stream().anyMatch(c -> c.getKind() == Constraint.Kind.NOT_NULL)) {
                            column.getConstraints().add(new Constraint(Constraint.Kind.NOT_NULL));
                        }
                    }
                }
            } finally {
                if (pk != null) {
                    pk.close();
                }
            }

            if (visitor instanceof OracleVisitor) {
                // Oracle indexes come from a query that returns one row per index, with its column
                // names joined by commas in position order. Table and owner are bound through the
                // template placeholders.
                String sql = new SqlTemplate("    SELECT i.index_name, i.table_name, i.uniqueness, LISTAGG(c.column_name, ',') WITHIN GROUP (ORDER BY c.column_position)\n" +
                        "    FROM all_indexes i\n" +
                        "    JOIN all_ind_columns c\n" +
                        "      ON i.index_name = c.index_name AND i.owner = c.index_owner\n" +
                        "    WHERE i.table_name = %{0} AND i.owner = %{1}\n" +
                        "    GROUP BY i.index_name, i.table_name, i.uniqueness\n"
                        , Expression.of(table.getName()), Expression.of(schema))
                        .toSql(visitor);

                for (List<Object> row : execQuery(sql)) {
                    // Only the first column of the index gets the constraint. An index on "A,B"
                    // marks A alone. This branch does not check for PRIMARY_KEY, so a unique index
                    // backing a key also adds UNIQUE to that column.
                    List<String> columnNames = Arrays.stream( ( (String) row.get(3)).split(",")).toList();
                    Column column = getColumn(table.getName(), columnNames.get(0));
                    // Concatenating with "" turns a null uniqueness into "null", which falls to
                    // INDEX. Only the exact value "UNIQUE" gives UNIQUE.
                    switch (row.get(2)+"") {
                    case "UNIQUE":
                        column.getConstraints().add(new Constraint(Constraint.Kind.UNIQUE));
                        break;
                    default:
                        column.getConstraints().add(new Constraint(Constraint.Kind.INDEX));
                        break;
                    }
                }
            } else {
                ResultSet indexes = null;
                try {
                    // unique=false asks for every index, not just unique ones. approximate=false
                    // asks for accurate values. Statistic rows have a null COLUMN_NAME, which the
                    // null check below skips.
                    indexes = metaData.getIndexInfo(null, schema, table.getName(), false, false);
                    while (indexes.next()) {
                        boolean nonUnique = indexes.getBoolean("NON_UNIQUE");
                        String columnName = indexes.getString("COLUMN_NAME");
                        if (columnName != null) {
                            Column column = getColumn(table.getName(), columnName);
                            // Each column of an index is tagged on its own. A unique index on (a,
                            // b) therefore marks both a and b UNIQUE, while columns already marked
                            // PRIMARY_KEY get nothing from their key's index.
                            if (!column.getConstraints().stream()
                                    .anyMatch(e -> e.getKind() == Constraint.Kind.PRIMARY_KEY)) {
                                if (!nonUnique) {
                                    column.getConstraints().add(new Constraint(Constraint.Kind.UNIQUE));
                                } else {
                                    column.getConstraints().add(new Constraint(Constraint.Kind.INDEX));
                                }
                            }
                        }

                    }
                } finally {
                    if (indexes != null) {
                        indexes.close();
                    }
                }
            }
        }
    }

    public ToSqlVisitor getVisitor() {
        return visitor;
    }

    /**
     * A null connection gives the generic visitor. Product names are matched exactly, and a
     * metadata failure is rethrown unchecked. Unknown products are reported on standard error and
     * also get the generic visitor.
     */
    public static ToSqlVisitor getVisitor(java.sql.Connection connection) {
        ToSqlVisitor visitor;
        if (connection == null) {
            visitor = new ToSqlVisitor();
        } else {
            String dbName = null;
            Integer version = null;
            try {
                dbName = connection.getMetaData().getDatabaseProductName();
                version = connection.getMetaData().getDatabaseMajorVersion();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            switch (dbName) {
            case "PostgreSQL":
                visitor = new PgSqlVisitor();
                break;
            case "MySQL":
            case "MariaDB":
                visitor = new MySqlVisitor();
                break;
            case "Oracle":
                visitor = new OracleVisitor();
                break;
            case "Microsoft SQL Server":
                visitor = new MsSqlVisitor();
                break;
            case "SQLite":
                visitor = new SqliteVisitor();
                break;
            default:
                System.err.println("Unknown connection: [" + dbName + "](" + version + ")");
                visitor = new ToSqlVisitor();
                break;
            }
        }
        return visitor;
    }

    /**
     * The string is prepared without parameters. Every row is copied into a list of Objects
     * (columns are 1-based in JDBC) so both the result set and the statement can be closed before
     * returning.
     */
    private List<List<Object>> execQuery(String sql) throws SQLException {
        logger.debug("SQL QUERY: " + sql);

        PreparedStatement s = null;
        ResultSet rs = null;
        try {
            s = connection.prepareStatement(sql);
            rs = s.executeQuery();
            Integer rowLength = rs.getMetaData().getColumnCount();
            List<List<Object>> res = new ArrayList<>();

            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rowLength; i++) {
                    row.add(rs.getObject(i));
                }
                res.add(row);
            }
            return res;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (s != null) {
                s.close();
            }
        }
    }

    private List<List<Object>> execQuery(Query query) throws SQLException {
        // The visitor is shared by the whole instance, so its buffer is reset before rendering.
        visitor.initBuffer();
        return execQuery(query.toSql(visitor));
    }

    private void execute(String sql) throws SQLException {
        logger.debug("SQL QUERY: " + sql);

        Statement s = null;
        try {
            s = connection.createStatement();
            s.execute(sql);
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    private void execute(Query query) throws SQLException {
        execute(query.toSql(connection));
    }

    /**
     * Runs CREATE, emulates auto-increment on Oracle for an integer primary key, then records the
     * table and a copy of the column list. The copy keeps later changes to the caller's list out
     * of the model, though the Column objects themselves are shared.
     */
    public void createTable(String tableName, List<Column> columns) throws SQLException {
        Query q = new CreateStatement(tableName, columns);
        execute(q);
        if (getVisitor() instanceof OracleVisitor) {
            Column pk = columns.stream().filter(f -> f.getConstraints().stream()
                    .anyMatch(c -> c.getKind() == Constraint.Kind.PRIMARY_KEY)).findFirst().orElse(null);
            // Only the first primary-key column is considered. For table "users" with key "id",
            // the names are users_id_seq and users_id_trigger.
            if (pk != null && pk.getType() == ExpressionType.Type.INTEGER) {
                String seq = tableName + "_" + pk.getName() + "_seq";
                String trigger = tableName + "_" + pk.getName() + "_trigger";
                // Leftover objects with these names are dropped, and the exceptions are ignored so
                // a missing object does not stop creation. The trigger is dropped before the
                // sequence it uses.
                try {
                    execute("DROP TRIGGER " + trigger);
                } catch (SQLException e) {
                }
                try {
                    execute("DROP SEQUENCE " + seq);
                } catch (SQLException e) {
                }
                execute("CREATE SEQUENCE " + seq + " START WITH 1 INCREMENT BY 1 NOCACHE NOCYCLE");
                // Table and column names are double-quoted to keep their case, while the sequence
                // and trigger names are unquoted, just as in the DROP statements above.
                execute(
                        "CREATE OR REPLACE TRIGGER " + trigger + "\n" +
                           "BEFORE INSERT ON \"" + tableName + "\"\n" +
                           "FOR EACH ROW\n" + 
                           "BEGIN\n" +
                           ":new.\"" + pk.getName() + "\" := " + seq + ".NEXTVAL;\n" +
                           "END;\n");
            }
        }
        tables.add(new Table(tableName));
        this.columns.put(tableName, new ArrayList<>(columns));
    }

    /**
     * On Oracle, the primary key is looked up in the cached column list after the DROP has run,
     * and the matching sequence and trigger are removed, ignoring errors.
     */
    public void dropTable(String tableName) throws SQLException {
        Query q = new DropStatement(new Table(tableName));
        execute(q);

        Table oldTable = tables.stream().filter(t -> t.getName().equals(tableName)).findFirst().orElse(null);

        if (getVisitor() instanceof OracleVisitor) {
            Column pk = getColumns(tableName).stream().filter(f -> f.getConstraints().stream()
                    .anyMatch(c -> c.getKind() == Constraint.Kind.PRIMARY_KEY)).findFirst().orElse(null);
            if (pk != null && pk.getType() == ExpressionType.Type.INTEGER) {
                String seq = tableName + "_" + pk.getName() + "_seq";
                String trigger = tableName + "_" + pk.getName() + "_trigger";
                try {
                    execute("DROP TRIGGER " + trigger);
                } catch (SQLException e) {
                }
                try {
                    execute("DROP SEQUENCE " + seq);
                } catch (SQLException e) {
                }
            }
        }
        // A table that was never in the model leaves the list unchanged.
        if (oldTable != null) {
            tables.remove(oldTable);
        }
    }

    public void addColumn(String tableName, String columnName, ExpressionType columnType) throws SQLException {
        addColumn(tableName, columnName, columnType, new HashMap<>());
    }

    /**
     * Reads the options "primary_key", "auto_increment" and "comment". Only a Boolean true counts,
     * so the string "true" does not. primary_key takes precedence, so setting both gives only
     * PRIMARY_KEY.
     */
    public void addColumn(String tableName, String columnName, ExpressionType columnType, Map<String, Object> options)
            throws SQLException {
        Table t = new Table(tableName);

        visitor.initBuffer();

        List<Constraint> constraints = new ArrayList<>();
        if (Objects.equals(options.get("primary_key"), true)) {
            constraints.add(new Constraint(Constraint.Kind.PRIMARY_KEY));
        } else if (Objects.equals(options.get("auto_increment"), true)) {
            constraints.add(new Constraint(Constraint.Kind.AUTO_INCREMENT));
        }

        Column c = new Column(t, columnName, columnType, constraints);

        Query q = new AlterStatement(new Table(tableName)).add(c);

        execute(q);

        // The comment is set in a separate statement once the column exists. The value is turned
        // into a string, so a null option value becomes "null".
        if (options.containsKey("comment")) {
            q = new CommentStatement(c, options.get("comment") + "");
            execute(q);
        }

        // The visitor's rendering of the column type is recorded as the column's database type in
        // the model.
        String dbType = visitor.visitColumnType(c, true).toString();

        // With no "comment" option the stored comment stays null; the constraints are kept.
        c = new Column(t, columnName, columnType, dbType, options.containsKey("comment") ? options.get("comment") + "" : null);
        c.setConstraints(constraints);

        // tableName must already be in the model; the column is appended to the live cached list.
        this.columns.get(tableName).add(c);
    }

    /**
     * The column's comment in the model changes only after the statement runs without throwing.
     */
    public void changeColumnComment(String tableName, String columnName, String comment) throws SQLException {
        Column column = getColumn(tableName, columnName);
        Query q = new CommentStatement(column, comment);
        execute(q);
        column.setComment(comment);
    }

    /**
     * With empty options, changeColumn only renames.
     */
    public void renameColumn(String tableName, String oldColumnName, String newColumnName)
            throws SQLException {
        changeColumn(tableName, oldColumnName, newColumnName, new HashMap<>());
    }

    public void changeColumn(String tableName, String columnName, Map<String, Object> options)
            throws SQLException {
        changeColumn(tableName, columnName, columnName, options);
    }

    /**
     * A rename changes the existing Column object in place, which keeps its list position and
     * constraints. The lookup below uses the new name and therefore depends on that setName.
     */
    public void changeColumn(String tableName, String oldColumnName, String newColumnName, Map<String, Object> options)
            throws SQLException {

        Table t = new Table(tableName);

        if (!oldColumnName.equals(newColumnName)) {
            Column oldColumn = getColumn(tableName, oldColumnName);
            // Carries only the new name, for the rename statement.
            Column newColumn = new Column(t, newColumnName);

            Query q = new AlterStatement(t).rename(oldColumn, newColumn);

            execute(q);

            oldColumn.setName(newColumnName);
        }

        Column column = getColumn(tableName, newColumnName);

        // Only the PRIMARY_KEY constraint is sent to the database. AUTO_INCREMENT is added to the
        // model alone. Requests for a column that is already a primary key do nothing.
        if (!column.hasConstraint(Constraint.Kind.PRIMARY_KEY) && Objects.equals(options.get("primary_key"), true)) {
            Constraint constraint = new Constraint(Constraint.Kind.PRIMARY_KEY);
            Query q = new AddConstraint(column, constraint);
            Constraint autoIncrement = new Constraint(Constraint.Kind.AUTO_INCREMENT);

            execute(q);

            column.getConstraints().add(constraint);
            column.getConstraints().add(autoIncrement);
        }
    }

    /**
     * The index is named "index_<table>_on_<column>", for example index_users_on_email. The table
     * must be in the model.
     */
    public void addIndex(String tableName, String columnName) throws SQLException {
        Table t = getTable(tableName);
        Column c = t.get(columnName);

        Query q = new AddConstraint(c,
                new Constraint(Constraint.Kind.INDEX, "index_" + tableName + "_on_" + columnName));
        execute(q);
    }

}
