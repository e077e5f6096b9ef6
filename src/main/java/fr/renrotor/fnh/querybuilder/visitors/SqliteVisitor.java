/*
 * Renders query nodes as SQLite SQL, and maps SQLite column type names to ExpressionType values
 * and back for DDL. Every visit method appends to the inherited buffer and returns it. Nested
 * nodes are written by recursive visit calls, so the order of appends is the order of the SQL
 * text. Where SQLite has no matching function, such as number formatting, date durations and date
 * arithmetic, the method builds a new expression tree from NamedFunction, Cast and the expression
 * helpers and visits that tree instead of writing text.
 */
package fr.renrotor.fnh.querybuilder.visitors;

import fr.renrotor.fnh.querybuilder.DateExpressions;
import fr.renrotor.fnh.querybuilder.NumberExpressions;
import fr.renrotor.fnh.querybuilder.StringExpressions;
import fr.renrotor.fnh.querybuilder.nodes.Cast;
import fr.renrotor.fnh.querybuilder.nodes.Collate;
import fr.renrotor.fnh.querybuilder.nodes.Column;
import fr.renrotor.fnh.querybuilder.nodes.ConcatFunction;
import fr.renrotor.fnh.querybuilder.nodes.Constraint;
import fr.renrotor.fnh.querybuilder.nodes.DateDuration;
import fr.renrotor.fnh.querybuilder.nodes.DateSubPart;
import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
import fr.renrotor.fnh.querybuilder.nodes.Format;
import fr.renrotor.fnh.querybuilder.nodes.FormatDate;
import fr.renrotor.fnh.querybuilder.nodes.Greatest;
import fr.renrotor.fnh.querybuilder.nodes.Least;
import fr.renrotor.fnh.querybuilder.nodes.Literal;
import fr.renrotor.fnh.querybuilder.nodes.Locate;
import fr.renrotor.fnh.querybuilder.nodes.NamedFunction;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.RegexInstrFunction;
import fr.renrotor.fnh.querybuilder.nodes.RegexReplaceFunction;
import fr.renrotor.fnh.querybuilder.nodes.RegexSubStrFunction;
import fr.renrotor.fnh.querybuilder.nodes.Repeat;
import fr.renrotor.fnh.querybuilder.nodes.Union;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.DateAddOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.RegexMatchOperator;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.AddConstraint;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.RemoveConstraint;
import fr.renrotor.fnh.querybuilder.nodes.statements.InsertStatement;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class SqliteVisitor extends ToSqlVisitor {
    // Per locale, replacements applied in order to the printf output ("," thousands, "." decimal)
    private static final Map<String, Map<String, String>> NUMBER_SEPARATOR_MAPPING = new HashMap<String, Map<String, String>>() {{
        // The inner maps are LinkedHashMaps because the replacements must run in insertion order.
        // For fr, "1,234.50" first loses its comma to become "1234.50", then becomes "1234,50"; in
        // the reverse order it would end as "123450".
        put("fr", new LinkedHashMap<String, String>() {{
            put(",", "");
            put(".", ",");
        }});
        put("fr_FR", new LinkedHashMap<String, String>() {{
            put(",", "");
            put(".", ",");
        }});
        put("en", new LinkedHashMap<String, String>() {{
            put(",", ",");
            put(".", ".");
        }});
        put("en_US", new LinkedHashMap<String, String>() {{
            put(",", ",");
            put(".", ".");
        }});
        put("sv_SE", new LinkedHashMap<String, String>() {{
            put(",", " ");
            put(".", ",");
        }});
    }};

    /**
     * Maps a SQLite declared type name to an ExpressionType. Names with no case become a specific
     * type that keeps the name. The switch throws NullPointerException on a null dbType. DECIMAL
     * unboxes both sizes, so it needs non-null columnSize and decimalDigits; DECIMAL with 10 and 2
     * gives decimal(8, 2).
     */
    @Override
    public ExpressionType getTypeWithOptions(String dbType, Integer columnSize, Integer decimalDigits) {
        switch (dbType) {
            case "DECIMAL":
                return ExpressionType.decimal(columnSize - decimalDigits, decimalDigits);
            case "FLOAT":
                return ExpressionType.floating(32);
            case "REAL":
            case "DOUBLE":
                return ExpressionType.floating(64);
            case "DATE":
                return ExpressionType.date();
            case "DATETIME":
                return ExpressionType.datetime();
            case "TIME":
                return ExpressionType.time();
            case "TINYINT":
                return ExpressionType.tinyint();
            case "SMALLINT":
                return ExpressionType.smallint();
            case "MEDIUMINT":
                return ExpressionType.integer(3);
            case "BIGINT":
                return ExpressionType.bigint();
            case "INTEGER":
                return ExpressionType.integer(4);
            case "VARCHAR":
                return ExpressionType.string(columnSize);
            case "TEXT":
                return ExpressionType.text(columnSize);
            case "BOOLEAN":
                return ExpressionType.bool();
            default:
                return ExpressionType.specific(dbType);
        }
    }

    /**
     * Writes the SQLite type name for a column, the reverse of getTypeWithOptions: FLOAT and
     * DOUBLE come back as floating 32 and 64, and MEDIUMINT and INTEGER as integer sizes 3 and 4.
     * The parameters flag decides whether VARCHAR and DECIMAL get their size in parentheses.
     */
    @Override
    public StringBuffer visitColumnType(Column node, boolean parameters) {
        switch (node.getType()) {
            case UNKNOWN:
                buffer.append(node.getColumnType().getSpecificTypeName());
                break;
            case NUMBER:
            case INTEGER:
                // Sizes 1, 2, 3 and 8 pick the named integer types; any other size, 4 included,
                // falls to INTEGER.
                switch (node.getColumnType().getSize()) {
                    case 1:
                        buffer.append("TINYINT");
                        break;
                    case 2:
                        buffer.append("SMALLINT");
                        break;
                    case 3:
                        buffer.append("MEDIUMINT");
                        break;
                    case 8:
                        // A primary key must be declared INTEGER to alias the rowid
                        if (node.getConstraints().stream().anyMatch(c -> c.getKind() == Constraint.Kind.PRIMARY_KEY)) {
                            buffer.append("INTEGER");
                        } else {
                            buffer.append("BIGINT");
                        }
                        break;
                    default:
                        buffer.append("INTEGER");
                }
                break;
            case STRING:
                buffer.append("VARCHAR");
                if (parameters) {
                    buffer.append("(").append(node.getColumnType().getSize()).append(")");
                }
                break;
            case DECIMAL:
                buffer.append("DECIMAL");
                if (parameters) {
                    buffer.append("(").append(node.getColumnType().getPrecision()).append(",")
                            .append(node.getColumnType().getScale()).append(")");
                }
                break;
            case FLOAT:
                // A precision of 32 or less gives FLOAT and anything larger gives DOUBLE, the same
                // split getTypeWithOptions reads back.
                if (node.getColumnType().getPrecision() <= 32) {
                    buffer.append("FLOAT");
                } else {
                    buffer.append("DOUBLE");
                }
                break;
            default:
                buffer.append(node.getType());
        }
        return buffer;
    }

    /**
     * Formats a number through SQLite printf, then swaps separators to suit the locale.
     */
    @Override
    public StringBuffer visit(Format node) {
        // Add the thousands-separator flag to each %f / %d conversion
        String format = node.getFormat().replaceAll("%([^fd]*[fd]{1})", "%,$1");
        // The regex turns "%.2f" into "%,.2f", so printf writes 1234.5 as "1,234.50" before any
        // locale replacement.
        Expression res = new NamedFunction("printf", Arrays.asList(format, node.getNumber()));
        // A null locale or one missing from the map leaves the printf output as is, with comma
        // thousands and a dot decimal. Each mapped pair wraps the previous expression in another
        // replace() call, so the last pair is the outermost call.
        if (node.getLocale() != null && NUMBER_SEPARATOR_MAPPING.containsKey(node.getLocale())) {
            for (Map.Entry<String, String> e : NUMBER_SEPARATOR_MAPPING.get(node.getLocale()).entrySet()) {
                res = StringExpressions.replace(res, e.getKey(), e.getValue());
            }
        }
        visit(res);
        return buffer;
    }

    /**
     * Extracts one date part with strftime and casts it to INTEGER, so "03" for March becomes 3.
     * WEEK uses %V and WEEKDAY uses %u.
     */
    @Override
    public StringBuffer visit(DateSubPart node) {
        Map<DateSubPart.Kind, String> map = new HashMap<DateSubPart.Kind, String>() {{
            put(DateSubPart.Kind.YEAR, "%Y");
            put(DateSubPart.Kind.MONTH, "%m");
            put(DateSubPart.Kind.DAY, "%d");
            put(DateSubPart.Kind.HOUR, "%H");
            put(DateSubPart.Kind.MINUTE, "%M");
            put(DateSubPart.Kind.SECOND, "%S");
            put(DateSubPart.Kind.WEEK, "%V");
            put(DateSubPart.Kind.WEEKDAY, "%u");
        }};
        buffer.append("cast(strftime('");
        buffer.append(map.get(node.getKind()));
        buffer.append("', ");
        visit(node.getDate());
        buffer.append(") as INTEGER)");
        return buffer;
    }

    /**
     * Formats a date with strftime, given the node's strftime format string as a literal.
     */
    @Override
    public StringBuffer visit(FormatDate node) {
        buffer.append("strftime(");
        visit(Literal.of(node.getStrftimeFormat()));
        buffer.append(", ");
        // With a target zone, the date first goes through datetime() with the source and target
        // zone values as its two modifiers. Without one, the source zone is ignored.
        if (node.getToTimeZone() != null) {
            buffer.append("datetime(");
            visit(node.getDate());
            buffer.append(", ");
            visit(Literal.of(node.getFromTimeZone()));
            buffer.append(", ");
            visit(Literal.of(node.getToTimeZone()));
            buffer.append(")");
        } else {
            visit(node.getDate());
        }
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Locate node) {
        if (node.getArgs().size() > 2) return visitLocateFrom(node);
        buffer.append("instr(");
        // Locate's argument 0 is the searched-for text and argument 1 is the text searched in.
        // instr takes them in the opposite order, so the first two arguments are swapped. instr
        // takes no start position, so a Locate with one goes through visitLocateFrom.
        visit(node.getArgs().get(1));
        buffer.append(", ");
        visit(node.getArgs().get(0));
        buffer.append(")");
        return buffer;
    }

    /**
     * Argument 1 is the count and argument 0 the text. SQLite's %c with a precision repeats the
     * first character of its argument, so printf('%.*c', 3, 'ab') gives 'aaa'.
     */
    @Override
    public StringBuffer visit(Repeat node) {
        buffer.append("printf('%.*c', ");
        visit(node.getArgs().get(1));
        buffer.append(", ");
        visit(node.getArgs().get(0));
        buffer.append(")");
        return buffer;
    }

    /**
     * A non-empty explicit collation is written as given. Otherwise only case-insensitive without
     * accent-insensitive gives NOCASE; every other flag pair, including any with
     * accent-insensitive set, gives BINARY.
     */
    @Override
    public StringBuffer visit(Collate node) {
        visit(node.getNode());
        buffer.append(" COLLATE ");
        if (!node.getCollation().isEmpty()) {
            buffer.append(node.getCollation());
        } else if (!node.getCi() && !node.getAi()) {
            buffer.append("BINARY");
        } else if (!node.getAi()) {
            buffer.append("NOCASE");
        } else {
            buffer.append("BINARY");
        }
        return buffer;
    }

    /**
     * Only AUTO_INCREMENT is renamed; every other kind is written by its enum text. Parameters, if
     * any, follow in parentheses, joined by commas.
     */
    @Override
    public StringBuffer visit(Constraint node) {
        switch (node.getKind()) {
            case AUTO_INCREMENT:
                buffer.append("AUTOINCREMENT");
                break;
            default:
                buffer.append(node.getKind());
        }
        if (!node.getParameters().isEmpty()) {
            buffer.append("(");
            visitArrayJoin(node.getParameters(), ", ");
            buffer.append(")");
        }
        return buffer;
    }

    /**
     * Writes the left side, the REGEXP operator and the right side, with no grouping added.
     */
    @Override
    public StringBuffer visit(RegexMatchOperator node) {
        visit(node.getLeft());
        buffer.append(" REGEXP ");
        visit(node.getRight());
        return buffer;
    }

    @Override
    public StringBuffer visit(Cast node) {
        // DATE and DATETIME targets use the date() and datetime() functions instead of CAST ... AS,
        // which would turn a date text into a number.
        ExpressionType.Type type = node.getCastingType();
        if (type == ExpressionType.Type.DATE || type == ExpressionType.Type.DATETIME) {
            buffer.append(type == ExpressionType.Type.DATE ? "DATE(" : "DATETIME(");
            visit(node.getNode());
            buffer.append(")");
        } else {
            // Types other than DATE and DATETIME get a standard CAST, whose target type is written
            // by the visit overload for ExpressionType.Type.
            buffer.append("CAST(");
            visit(node.getNode());
            buffer.append(" AS ");
            visit(node.getCastingType());
            buffer.append(")");
        }
        return buffer;
    }

    /**
     * Writes the number of whole date parts from one date to another. Both ends are cast to DATE
     * first, so any time of day is dropped before counting.
     */
    @Override
    public StringBuffer visit(DateDuration node) {
        // Same numbers as PgSqlVisitor: parts of the dates for YEAR and MONTH, whole days for the
        // others.
        Expression to = Expression.of(node.getTo()).cast(ExpressionType.Type.DATE);
        Expression from = Expression.of(node.getFrom()).cast(ExpressionType.Type.DATE);
        // days is the DAY duration of the same two values. WEEK, HOUR, MINUTE and SECOND are all
        // derived from it, so a fraction of a day never shows in them.
        Expression days = DateExpressions.dateDuration(node.getFrom(), node.getTo(), DateSubPart.Kind.DAY);
        switch (node.getDatePart()) {
            // From 2020-12-31 to 2021-01-01 gives 2021 - 2020 = 1 year.
            case YEAR:
                visit(NumberExpressions.sub(DateExpressions.year(to), DateExpressions.year(from)));
                break;
            // Twelve times the year duration plus the month difference: from 2020-11-15 to
            // 2021-02-01 gives 1 * 12 + (2 - 11) = 3.
            case MONTH:
                visit(NumberExpressions.add(
                        NumberExpressions.mul(DateExpressions.dateDuration(node.getFrom(), node.getTo(), DateSubPart.Kind.YEAR), 12),
                        NumberExpressions.sub(DateExpressions.month(to), DateExpressions.month(from))));
                break;
            case DAY:
                // julianday counts days, so two dates are a whole number of days apart
                visit(new Cast(NumberExpressions.sub(new NamedFunction("julianday", Arrays.asList(to)),
                        new NamedFunction("julianday", Arrays.asList(from))), ExpressionType.Type.INTEGER));
                break;
            // Example: 20 days gives 20 / 7 = 2 weeks.
            case WEEK:
                // Dividing two integers truncates, which keeps whole weeks only
                visit(NumberExpressions.div(days, 7));
                break;
            // HOUR, MINUTE and SECOND scale the day count by 24, 1440 and 86400, so two dates one
            // day apart are 86400 seconds apart.
            case HOUR:
                visit(NumberExpressions.mul(days, 24));
                break;
            case MINUTE:
                visit(NumberExpressions.mul(days, 1440));
                break;
            case SECOND:
                visit(NumberExpressions.mul(days, 86400));
                break;
        }
        return buffer;
    }

    /**
     * Adds an amount of one interval kind to a date or datetime value.
     */
    @Override
    public StringBuffer visit(DateAddOperator node) {
        // date() keeps a DATE and datetime() a DATETIME. The amount becomes an "n unit" modifier,
        // a week counted as 7 days; it is grouped because || binds tighter than arithmetic.
        boolean week = node.getInterval() == DateSubPart.Kind.WEEK;
        // A WEEK amount of 2 becomes the grouped product 2 * 7 with the DAY unit, so the result
        // moves 14 days.
        Expression amount = Expression.grouping(week ? NumberExpressions.mul(node.getRight(), 7) : node.getRight());
        String unit = " " + (week ? DateSubPart.Kind.DAY : node.getInterval());
        visit(new NamedFunction(node.getType() == ExpressionType.Type.DATETIME ? "datetime" : "date",
                Arrays.asList(node.getLeft(), new ConcatFunction(Arrays.asList(amount, unit)))));
        return buffer;
    }

    @Override
    public StringBuffer visit(Greatest node) {
        // SQLite has no GREATEST or LEAST; its scalar max() and min() take several arguments.
        buffer.append("max(");
        visitArrayJoin(node.getArgs(), ", ");
        buffer.append(")");
        return buffer;
    }

    /**
     * min() with a single argument is the aggregate form, so the node needs at least two arguments
     * to stay a scalar minimum.
     */
    @Override
    public StringBuffer visit(Least node) {
        buffer.append("min(");
        visitArrayJoin(node.getArgs(), ", ");
        buffer.append(")");
        return buffer;
    }

    /**
     * Writes REGEXP_REPLACE with its first three arguments, then a start position, an occurrence
     * and a flag value that are always written, defaults included.
     */
    @Override
    public StringBuffer visit(RegexReplaceFunction node) {
        buffer.append("REGEXP_REPLACE(");
        // Each of the first three arguments is followed by ", ", so the third one runs straight
        // into the start position.
        for (int i = 0; i < 3; i++) {
            visit(node.getArgs().get(i));
            buffer.append(", ");
        }
        int start = 1;
        // The optional arguments 3 to 5 must be Literals holding an Integer, or the casts throw
        // ClassCastException. The start defaults to 1 and the occurrence to 0.
        if (node.getArgs().size() >= 4) {
            start = (Integer) ((Literal) node.getArgs().get(3)).getValue();
        }
        int matchOccurance = 0;
        if (node.getArgs().size() >= 5) {
            matchOccurance = (Integer) ((Literal) node.getArgs().get(4)).getValue();
        }
        int flag = 0;
        if (node.getArgs().size() >= 6) {
            // An explicit sixth argument sets the flag. Otherwise, if the pattern is a REGEX
            // literal, its java.util.regex.Pattern flags are used, so a pattern compiled with
            // CASE_INSENSITIVE gives 2.
            flag = (Integer) ((Literal) node.getArgs().get(5)).getValue();
        } else if (node.getArgs().get(1) instanceof Literal && node.getArgs().get(1).getType() == ExpressionType.Type.REGEX) {
            flag = ((Pattern) ((Literal) node.getArgs().get(1)).getValue()).flags();
        }
        buffer.append(start).append(", ").append(matchOccurance).append(", ").append(flag).append(")");

        return buffer;
    }

    /**
     * Writes REGEXP_SUBSTR with its first two arguments, then a start that defaults to 1, an
     * occurrence that defaults to 1 and a flag value.
     */
    @Override
    public StringBuffer visit(RegexSubStrFunction node) {
        buffer.append("REGEXP_SUBSTR(");
        for (int i = 0; i < 2; i++) {
            visit(node.getArgs().get(i));
            buffer.append(", ");
        }
        int start = 1;
        if (node.getArgs().size() >= 3) {
            start = (Integer) ((Literal) node.getArgs().get(2)).getValue();
        }
        int matchOccurance = 1;
        if (node.getArgs().size() >= 4) {
            matchOccurance = (Integer) ((Literal) node.getArgs().get(3)).getValue();
        }
        int flag = 0;
        // The fifth argument is read as the flag only when there are exactly five arguments. In
        // every other case the flags of a REGEX literal pattern are used, or 0.
        if (node.getArgs().size() == 5) {
            flag = (Integer) ((Literal) node.getArgs().get(4)).getValue();
        } else if (node.getArgs().get(1) instanceof Literal && node.getArgs().get(1).getType() == ExpressionType.Type.REGEX) {
            flag = ((Pattern) ((Literal) node.getArgs().get(1)).getValue()).flags();
        }
        buffer.append(start).append(", ").append(matchOccurance).append(", ").append(flag).append(")");
        return buffer;
    }

    /**
     * Writes REGEXP_INSTR with its first two arguments, then a start, an occurrence, a return
     * option and a flag value, each with a default.
     */
    @Override
    public StringBuffer visit(RegexInstrFunction node) {
        buffer.append("REGEXP_INSTR(");
        for (int i = 0; i < 2; i++) {
            visit(node.getArgs().get(i));
            buffer.append(", ");
        }
        int start = 1;
        if (node.getArgs().size() >= 3) {
            start = (Integer) ((Literal) node.getArgs().get(2)).getValue();
        }
        int matchOccurance = 1;
        if (node.getArgs().size() >= 4) {
            matchOccurance = (Integer) ((Literal) node.getArgs().get(3)).getValue();
        }
        int returnOption = 0;
        // FIRST_CHARACTER becomes 0 and any other option becomes 1. With fewer than five arguments
        // the option is 0.
        if (node.getArgs().size() >= 5) {
            returnOption = ((RegexInstrFunction.RETURN_OPTION) ((Literal) node.getArgs().get(4)).getValue())
                    == RegexInstrFunction.RETURN_OPTION.FIRST_CHARACTER ? 0 : 1;
        }
        int flag = 0;
        // The sixth argument is the flag only when there are exactly six arguments; otherwise the
        // flags of a REGEX literal pattern are used, or 0.
        if (node.getArgs().size() == 6) {
            flag = (Integer) ((Literal) node.getArgs().get(5)).getValue();
        } else if (node.getArgs().get(1) instanceof Literal && node.getArgs().get(1).getType() == ExpressionType.Type.REGEX) {
            flag = ((Pattern) ((Literal) node.getArgs().get(1)).getValue()).flags();
        }
        buffer.append(start).append(", ").append(matchOccurance).append(", ").append(returnOption)
                .append(", ").append(flag).append(")");
        return buffer;
    }

    /**
     * Only INDEX and UNIQUE constraints are written, through the index form. Every other kind
     * appends nothing and returns null instead of the buffer.
     */
    @Override
    public StringBuffer visit(AddConstraint node) {
        switch (node.getConstraint().getKind()) {
            case INDEX:
            case UNIQUE:
                return visitAddIndexConstraint(node);
            default:
                return null;
        }
    }

    /**
     * Every constraint removal goes through the index-only removal, whatever the constraint kind.
     */
    @Override
    public StringBuffer visit(RemoveConstraint node) {
        return visitRemoveIndexOnly(node);
    }

    @Override
    public StringBuffer visit(Union node) {
        // SQLite takes no parentheses around the queries of a compound SELECT, so each query is
        // read from a subquery, where it keeps its own ORDER BY and LIMIT.
        String u = node.isUnionAll() ? ") UNION ALL SELECT * FROM (" : ") UNION SELECT * FROM (";
        // Queries A and B become SELECT * FROM (A) UNION SELECT * FROM (B), with UNION ALL when
        // the node asks for it.
        buffer.append("SELECT * FROM (");
        visitArrayJoin(node.getQueries(), u);
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(InsertStatement node) {
        // The base visitor writes the whole insert first, so the conflict clause can only be
        // appended after it.
        super.visit(node);
        // visitReturning writes ON CONFLICT ahead of RETURNING; without RETURNING it goes last.
        if (node.ignoredConflict() && !node.isReturning())
            buffer.append(" ON CONFLICT DO NOTHING");
        return buffer;
    }

    /**
     * Delegates to the shared RETURNING clause writer, which also places ON CONFLICT when an
     * insert both ignores conflicts and returns rows.
     */
    @Override
    public StringBuffer visitReturning(Node node) {
        return visitReturningClause(node);
    }
}
