/*
 * Renders query-builder nodes as PostgreSQL text by overriding ToSqlVisitor hooks; each visit
 * method appends to the shared buffer and returns that same buffer, so the order of appends within
 * a method is the order of the SQL. Some methods write SQL directly, while Format and DateDuration
 * instead build a new expression tree and visit it, so their output comes from recursion through
 * the other overloads here. The constructor sets double-quote identifier quoting and fills
 * dateMapping, which FormatDate later uses to translate date patterns. getTypeWithOptions goes the
 * other way, turning catalog type names into ExpressionType values that visitColumnType can write
 * back as column types.
 */
package fr.renrotor.fnh.querybuilder.visitors;

import fr.renrotor.fnh.querybuilder.DateExpressions;
import fr.renrotor.fnh.querybuilder.Expressions;
import fr.renrotor.fnh.querybuilder.NumberExpressions;
import fr.renrotor.fnh.querybuilder.StringExpressions;
import fr.renrotor.fnh.querybuilder.nodes.Case;
import fr.renrotor.fnh.querybuilder.nodes.Cast;
import fr.renrotor.fnh.querybuilder.nodes.Collate;
import fr.renrotor.fnh.querybuilder.nodes.CollateMatch;
import fr.renrotor.fnh.querybuilder.nodes.Column;
import fr.renrotor.fnh.querybuilder.nodes.ConcatFunction;
import fr.renrotor.fnh.querybuilder.nodes.Constraint;
import fr.renrotor.fnh.querybuilder.nodes.DateDuration;
import fr.renrotor.fnh.querybuilder.nodes.DateSubPart;
import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
import fr.renrotor.fnh.querybuilder.nodes.Format;
import fr.renrotor.fnh.querybuilder.nodes.FormatDate;
import fr.renrotor.fnh.querybuilder.nodes.JsonGet;
import fr.renrotor.fnh.querybuilder.nodes.JsonNode;
import fr.renrotor.fnh.querybuilder.nodes.JsonSet;
import fr.renrotor.fnh.querybuilder.nodes.Literal;
import fr.renrotor.fnh.querybuilder.nodes.Locate;
import fr.renrotor.fnh.querybuilder.nodes.NamedFunction;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.GroupConcatFunction;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.DateAddOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.DivOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.MulOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.RegexMatchOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.SubOperator;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.AddConstraint;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.AlterStatement;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.RemoveConstraint;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.CreateStatement;
import fr.renrotor.fnh.querybuilder.nodes.statements.InsertStatement;

import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Only PostgreSQL-specific rendering is overridden here; every node kind without an override is
 * written by ToSqlVisitor.
 */
public class PgSqlVisitor extends ToSqlVisitor {

    public PgSqlVisitor() {
        // Tables and columns both use the double quote at each end, so a name is written as
        // "name".
        this.startingColumnQuote = "\"";
        this.startingTableQuote = "\"";
        this.endingColumnQuote = "\"";
        this.endingTableQuote = "\"";

        // Keys are Java date-pattern tokens and values are the matching TO_CHAR tokens; the FM
        // prefix on the month and day names stops PostgreSQL from padding them to a fixed width.
        dateMapping.put("yyyy", "YYYY");
        dateMapping.put("yy", "YY");
        dateMapping.put("MMMM", "FMMonth");
        dateMapping.put("MMM", "Mon");
        dateMapping.put("MM", "MM");
        dateMapping.put("DDD", "DDD");
        dateMapping.put("dd", "DD");
        dateMapping.put("a", "AM");
        dateMapping.put("EEEE", "FMDay");
        dateMapping.put("E", "Dy");
        dateMapping.put("u", "ID");
        dateMapping.put("HH", "HH24");
        dateMapping.put("hh", "HH12");
        dateMapping.put("mm", "MI");
        dateMapping.put("SSS", "MS");
        dateMapping.put("ss", "SS");
    }

    @Override
    public ExpressionType getTypeWithOptions(String dbType, Integer columnSize, Integer decimalDigits) {
        // dbType must not be null, since a switch on a null String throws NullPointerException.
        switch (dbType) {
            case "numeric":
                // A numeric column with no reported scale becomes a decimal with scale 0, so
                // numeric(10, null) maps to decimal(10, 0).
                return ExpressionType.decimal(columnSize, decimalDigits == null ? 0 : decimalDigits);
            case "float4":
                return ExpressionType.floating(32);
            case "float8":
                return ExpressionType.floating(64);
            case "int2":
                return ExpressionType.integer(2);
            case "int4":
            case "int":
            case "integer":
                return ExpressionType.integer(4);
            case "int8":
                return ExpressionType.integer(8);
            case "text":
                return ExpressionType.text(columnSize);
            case "char":
            case "varchar":
                return ExpressionType.string(columnSize);
            case "date":
                return ExpressionType.date();
            case "timestamp":
                return ExpressionType.datetime();
            case "time":
                return ExpressionType.time();
            case "boolean":
            case "bool":
                return ExpressionType.bool();
            case "serial":
                return ExpressionType.bigint();
            default:
                // An unrecognised name is printed to standard output and kept as a specific type,
                // so visitColumnType's UNKNOWN branch can write the same name back unchanged.
                System.out.println("<" + dbType + "> (" + columnSize + ", " + decimalDigits + ")");
                return ExpressionType.specific(dbType);
        }
    }

    @Override
    public StringBuffer visit(Literal node) {
        Object value = node.getValue();

        // Strings are single-quoted with each embedded quote doubled, so O'Brien becomes
        // 'O''Brien'.
        if (value instanceof String) {
            buffer.append("'").append(((String) value).replaceAll("'", "''")).append("'");
        }
        else if (value instanceof Pattern) {
            // A Pattern is written through its toString, quoted and escaped the same way as a
            // string.
            buffer.append("'").append(value.toString().replaceAll("'", "''")).append("'");
        }
        else if (value == null) {
            buffer.append("NULL");
        }
        else if (value instanceof Date) {
            // SimpleDateFormat formats in the JVM default time zone; a DATE-typed literal keeps
            // only the day, and any other type keeps the time to the second.
            String format = node.getType() == ExpressionType.Type.DATE ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
            buffer.append("'").append(new SimpleDateFormat(format).format(value)).append("'");
            buffer.append(node.getType() == ExpressionType.Type.DATE ? "::date" : "::timestamp");
        }
        else
            buffer.append(value.toString().replaceAll("'", "''"));

        return buffer;
    }

    @Override
    public StringBuffer visit(GroupConcatFunction node) {
        // Only the first argument is aggregated; the output has the form
        // array_to_string(array_agg(x ORDER BY y), sep), with ORDER BY present only when orders
        // exist.
        buffer.append("array_to_string(array_agg(");
        visit(node.getArgs().get(0));

        if (!node.getOrders().isEmpty()) {
            buffer.append(" ORDER BY ");
            visitArrayJoin(node.getOrders(), ", ");
        }

        buffer.append("), ");
        visit(node.getSeparator());
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(DateSubPart node) {
        switch (node.getKind()) {
            case WEEKDAY:
                // EXTRACT(DOW) counts Sunday as 0 and Saturday as 6; adding 6, taking modulo 7 and
                // adding 1 shifts this to Monday = 1 through Sunday = 7, so Sunday 0 gives 6 % 7 +
                // 1 = 7 and Monday 1 gives 7 % 7 + 1 = 1.
                buffer.append("(EXTRACT(DOW FROM ");
                visit(node.getDate());
                buffer.append(") + 6) %  7 + 1");
                break;
            default:
                // Every other kind is written by its enum name as the EXTRACT field, for example
                // EXTRACT(YEAR FROM d).
                buffer.append("EXTRACT(").append(node.getKind()).append(" FROM ");
                visit(node.getDate());
                buffer.append(")");
                break;
        }
        return buffer;
    }

    @Override
    public StringBuffer visit(Locate node) {
        // POSITION takes no start position, so a Locate with one goes through visitLocateFrom.
        if (node.getArgs().size() > 2) return visitLocateFrom(node);
        // The first argument is searched for inside the second, giving the form POSITION(needle in
        // haystack).
        buffer.append("POSITION(");
        visit(node.getArgs().get(0));
        buffer.append(" in ");
        visit(node.getArgs().get(1));
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Format node) {
        // Only the language part of the locale feeds DecimalFormatSymbols, so fr_FR uses the
        // decimal separator for fr.
        Locale locale = new Locale(node.getLocale().split("_")[0]);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);

        Map<String, String> localeMap = Map.of(
                "fr", "",
                "fr_FR", "",
                "en", ",",
                "en_US", ",",
                "sv_SE", " ");

        // The grouping separator is a literal taken from the map, with no separator for French; a
        // locale missing from the map falls back to G, which is TO_CHAR's locale-dependent group
        // separator.
        String groupingSeparator = localeMap.getOrDefault(node.getLocale(), "G");
        String nineAfter = "9".repeat(node.getPrecision());
        String decimalSeparator = node.getPrecision() == 0 ? "" : String.valueOf(symbols.getDecimalSeparator());
        // With a comma separator this gives 999,999,999,999,990: room for fifteen integer digits,
        // where the final 0 forces at least one digit before the decimal part.
        String nineBefore = String.format("%1$s%2$s%1$s%2$s%1$s%2$s%1$s%2$s990", "999", groupingSeparator);
        String sign = "";

        // The '+' and ' ' flags sign a value that is not negative. A negative value, told by the
        // value itself, gets '-' in their place.
        if (node.getFlags().contains("+")) {
            sign = "+";
        } else if (node.getFlags().contains(" ")) {
            sign = " ";
        }
        // The test for negative is made in SQL on the original number, while the digits are
        // formatted from its absolute value, so the sign is always added separately below.
        Expression negative = NumberExpressions.lt(node.getNumber(), 0);
        Expression numberAbsExpression = NumberExpressions.abs(node.getNumber());
        Node number;
        // Scientific form splits the absolute value into a mantissa abs / 10^floor(log10(abs)) and
        // an exponent floor(log10(abs)); for 1234.5 the exponent is 3 and the mantissa is 1.2345.
        if (node.getScientific()) {
            Expression operationExpression = NumberExpressions.div(numberAbsExpression, NumberExpressions.pow(10, NumberExpressions.floor(NumberExpressions.log10(numberAbsExpression))));
            Expression expExpression = NumberExpressions.floor(NumberExpressions.log10(numberAbsExpression));
            Case caseOpNode = new Case();
            Case caseExpNode = new Case();
            // log10 is undefined at zero, so both CASE guards switch on number <> 0, and a zero
            // value falls back to mantissa 1 and exponent 0.
            caseOpNode.when(Expressions.notEq(node.getNumber(), 0));
            caseExpNode.when(Expressions.notEq(node.getNumber(), 0));
            // The result joins the formatted mantissa, the node's format type and the formatted
            // exponent into a single CONCAT.
            number = new ConcatFunction(Arrays.asList(StringExpressions.trim(new NamedFunction("TO_CHAR", Arrays.asList(caseOpNode.getWhens().get(0).then(operationExpression).otherwise(1), Expression.of(String.format("FM%s\"%s\"V%s", nineBefore, decimalSeparator, nineAfter))))), node.getFormatType(), StringExpressions.trim(new NamedFunction("TO_CHAR", Arrays.asList(caseExpNode.getWhens().get(0).then(expExpression).otherwise(0), Expression.of(String.format("FM%s", nineBefore)))))));
        } else {
            // The fixed-point pattern is FM, then the integer digits, then the separator as a
            // quoted literal, then V followed by one 9 per decimal place; for en_US with precision
            // 2 this is FM999,999,999,999,990"."V99.
            number = StringExpressions.trim(new NamedFunction("TO_CHAR", Arrays.asList(NumberExpressions.abs(node.getNumber()), Expression.of(String.format("FM%s\"%s\"V%s", nineBefore, decimalSeparator, nineAfter)))));
        }
        Node repeated = Expression.of("");
        // A width of zero means no padding; a negative width is made positive by abs before the
        // padding length is computed.
        if (node.getWidth() != 0) {
            // Zeros are used for padding only when the 0 flag is set and the - flag is not; every
            // other case pads with spaces.
            String toRepeat = node.getFlags().contains("-") ? " " : (node.getFlags().contains("0") ? "0" : " ");
            // The padding length is the width minus the length of the digits and the length of the
            // sign, counting the sign as 1 when negative and as the sign flag's length otherwise.
            // For width 8 and a positive 12.50 with no sign flag, this gives 8 - (5 + 0) = 3.
            Expression remain = NumberExpressions.sub(NumberExpressions.abs(node.getWidth()), NumberExpressions.add(StringExpressions.length(number), new Case().when(negative).then(1).otherwise(sign.length())));
            Node comparison = NumberExpressions.gt(remain, 0);
            Node caseTrue = Expressions.repeat(toRepeat, remain);
            // The CASE gives an empty string when no room is left, so repeat is never asked for a
            // zero or negative count.
            repeated = new Case().when(comparison).then(caseTrue).otherwise("");
        }
        // Placement follows the flags. With no flag, padding goes before the sign, right-aligning
        // the number. The 0 flag puts padding between sign and digits, and - puts it after the
        // number and overrides 0. For -5, width 4 and the 0 flag, the length is 4 - (1 + 1) = 2,
        // giving -005.
        Node before = !node.getFlags().contains("0") && !node.getFlags().contains("-") ? repeated : Expression.of("");
        Node middle = node.getFlags().contains("0") && !node.getFlags().contains("-") ? repeated : Expression.of("");
        Node after = node.getFlags().contains("-") ? repeated : Expression.of("");
        number = StringExpressions.trim(number);
        Node fullNumber = new ConcatFunction(Arrays.asList(before, new Case().when(negative).then("-").otherwise(sign), middle, number, after));
        // The prefix and suffix wrap the padded, signed number, and the whole tree is rendered as
        // one CONCAT by the single visit below.
        List<Object> toConcat = Arrays.asList(node.getPrefix(), fullNumber, node.getSuffix());
        ConcatFunction numberConcat = new ConcatFunction(toConcat);

        visit(numberConcat);
        return buffer;
    }

    @Override
    public StringBuffer visit(ExpressionType.Type type) {
        // Only these five types have a name; any other type is written as a quoted placeholder
        // string rather than raising an error.
        switch (type) {
            case INTEGER:
                buffer.append("INTEGER");
                break;
            case NUMBER:
                buffer.append("NUMERIC");
                break;
            case STRING:
                buffer.append("VARCHAR");
                break;
            case DATE:
                buffer.append("DATE");
                break;
            case DATETIME:
                buffer.append("TIMESTAMP");
                break;
            default:
                buffer.append("'[TYPE UNSUPPORTED]'");
                break;
        }
        return buffer;
    }

    @Override
    public StringBuffer visit(FormatDate node) {

        buffer.append("TO_CHAR(");
        // The value is cast to DATETIME first, so TO_CHAR always receives a timestamp even when it
        // is given a date or a string.
        Cast castedDate = new Cast(node.getDate(), ExpressionType.Type.DATETIME);

        // The zone conversion is done only when a target zone is set. The first AT TIME ZONE reads
        // the timestamp as local time in the source zone, and the second turns it into local time
        // in the target zone.
        if (node.getToTimeZone() != null) {
            buffer.append("(");
            visit(castedDate);
            buffer.append(") AT TIME ZONE ");
            visit(Expression.of(node.getFromTimeZone()));
            buffer.append(" AT TIME ZONE ");
            visit(Expression.of(node.getToTimeZone()));
        } else {
            visit(castedDate);
        }

        buffer.append(", ");
        // The format is converted with the constructor's token table and then written as a string
        // literal, which is TO_CHAR's second argument.
        visit(Expression.of(convertFormatTimeToSQL(node.getFormat(), dateMapping)));
        buffer.append(")");

        return buffer;
    }

    @Override
    public StringBuffer visit(Collate node) {
        // Only the accent flag is acted on here: the node is wrapped in unaccent, a function from
        // the PostgreSQL unaccent extension.
        if (node.getAi())
            buffer.append("unaccent(");

        visit(node.getNode());

        if (node.getAi())
            buffer.append(")");

        return buffer;
    }

    @Override
    public StringBuffer visit(CollateMatch node) {
        // The two flags give four forms: case-insensitivity picks ILIKE over LIKE, and
        // accent-insensitivity wraps both sides in unaccent, as in unaccent(a) ILIKE unaccent(b).
        if (node.getAi() && node.getCi()) {
            buffer.append("unaccent(");
            visit(node.getLeft());
            buffer.append(") ILIKE unaccent(");
            visit(node.getRight());
            buffer.append(")");
        } else if (node.getAi()) {
            buffer.append("unaccent(");
            visit(node.getLeft());
            buffer.append(") LIKE unaccent(");
            visit(node.getRight());
            buffer.append(")");
        } else if (node.getCi()) {
            visit(node.getLeft());
            buffer.append(" ILIKE ");
            visit(node.getRight());
        } else {
            visit(node.getLeft());
            buffer.append(" LIKE ");
            visit(node.getRight());
        }
        return buffer;
    }

    @Override
    public StringBuffer visit(InsertStatement node) {
        super.visit(node);
        // visitReturning writes ON CONFLICT ahead of RETURNING; without RETURNING it goes last.
        if (node.ignoredConflict() && !node.isReturning())
            buffer.append(" ON CONFLICT DO NOTHING");
        return buffer;
    }

    @Override
    public StringBuffer visitReturning(Node node) {
        return visitReturningClause(node);
    }

    @Override
    public StringBuffer visit(JsonGet node) {
        // ->> reads the key as text from the JSON text cast to json.
        buffer.append("CAST(");
        visit(new JsonNode(node.getNode()));
        buffer.append(" AS json) ->> ");
        visit(node.getKey());
        return buffer;
    }

    @Override
    public StringBuffer visit(JsonSet node) {
        // jsonb_set takes the path as a text array and the value as jsonb, and the result is cast
        // back to text. A string value is typed first, since to_jsonb cannot type a bare literal.
        Expression value = node.getValue();
        buffer.append("CAST(jsonb_set(CAST(");
        visit(new JsonNode(node.getNode()));
        buffer.append(" AS jsonb), ARRAY[");
        visit(node.getKey());
        buffer.append("], to_jsonb(");
        visit(value.getType() == ExpressionType.Type.STRING ? value.cast(ExpressionType.Type.STRING) : value);
        buffer.append(")) AS text)");
        return buffer;
    }

    @Override
    public StringBuffer visit(RegexMatchOperator node) {
        visit(node.getLeft());
        // ~ is PostgreSQL's case-sensitive POSIX regular-expression match, with the pattern on the
        // right.
        buffer.append(" ~ ");
        visit(node.getRight());
        return buffer;
    }

    @Override
    public StringBuffer visit(DateDuration node) {
        // Both ends are cast to DATE, so any time of day is dropped before differences are taken,
        // and every unit below counts from whole days.
        Expression to = Expression.of(node.getTo()).cast(ExpressionType.Type.DATE);
        Expression from = Expression.of(node.getFrom()).cast(ExpressionType.Type.DATE);

        switch (node.getDatePart()) {
            case YEAR:
                // Years are counted as calendar years only, so 2023-12-31 to 2024-01-01 gives 1.
                Node toYear = DateExpressions.year(to);
                Node fromYear = DateExpressions.year(from);
                visit(new SubOperator(toYear, fromYear));
                break;

            case MONTH:
                // Months are the year difference times 12 plus the month difference; 2023-11-15 to
                // 2024-02-01 gives 1 * 12 + (2 - 11) = 3.
                Node yearsDiff = DateExpressions.dateDuration(node.getFrom(), node.getTo(), DateSubPart.Kind.YEAR);

                Node toMonth = DateExpressions.month(to);
                Node fromMonth = DateExpressions.month(from);
                Node monthDiff = NumberExpressions.sub(toMonth, fromMonth);
                visit(NumberExpressions.add(NumberExpressions.mul(yearsDiff, 12), monthDiff));
                break;

            case DAY:
                // Subtracting one PostgreSQL date from another yields a whole number of days.
                visit(new SubOperator(to, from));
                break;

            case WEEK:
                // Weeks are the day difference divided by 7 and truncated, so 13 days gives 1.
                Node div = new DivOperator(new SubOperator(to, from), 7);
                visit(new NamedFunction("TRUNC", Arrays.asList(div)));
                break;

            case HOUR:
                // Hours, minutes and seconds each build on the unit above, so 2 days gives 48
                // hours, 2880 minutes and 172800 seconds; a unit not listed here appends nothing.
                Node daysDiff = DateExpressions.dateDuration(node.getFrom(), node.getTo(), DateSubPart.Kind.DAY);
                visit(NumberExpressions.mul(daysDiff, 24));
                break;

            case MINUTE:
                Node hoursDiff = DateExpressions.dateDuration(node.getFrom(), node.getTo(), DateSubPart.Kind.HOUR);
                visit(new MulOperator(hoursDiff, 60));
                break;

            case SECOND:
                Node minutesDiff = DateExpressions.dateDuration(node.getFrom(), node.getTo(), DateSubPart.Kind.MINUTE);
                visit(new MulOperator(minutesDiff, 60));
                break;
        }
        return buffer;
    }

    @Override
    public StringBuffer visitColumnType(Column node, boolean parameters) {
        boolean withOptions = parameters;

        switch (node.getType()) {
            case INTEGER:
            case NUMBER:
                // Integer and number columns are both chosen by size: a size of 1 or 2 gives
                // smallint, 8 gives bigint, and any other size, such as 4, gives integer.
                switch (node.getColumnType().getSize()) {
                    case 2:
                    case 1:
                        buffer.append("smallint");
                        break;
                    case 8:
                        buffer.append("bigint");
                        break;
                    default:
                        buffer.append("integer");
                        break;
                }

                break;
            case STRING:
                buffer.append("VARCHAR");
                break;
            case DATETIME:
                buffer.append("TIMESTAMP");
                break;
            case UNKNOWN:
                // A type name kept from getTypeWithOptions is written as it stands, with no
                // options added.
                buffer.append(node.getColumnType().getSpecificTypeName());
                withOptions = false;
                break;
            case FLOAT:
                // A precision of exactly 32 gives float4, and any other precision gives float8.
                if (node.getColumnType().getPrecision() == 32)
                    buffer.append("float4");
                else
                    buffer.append("float8");
                withOptions = false;
                break;
            case TEXT:
                buffer.append("text");
                withOptions = false;
                break;
            default:
                buffer.append(node.getType());
                break;
        }

        // Options are added only for the remaining types, such as STRING and DATETIME, since
        // unknown, float and text types have already turned them off here. visitTypeOptions output
        // is wrapped in parentheses with a trailing space, and nothing is added when it is empty.
        if (withOptions && !node.getTypeOptions().isEmpty() && node.getType() != ExpressionType.Type.NUMBER && node.getType() != ExpressionType.Type.INTEGER) {
            StringBuffer sb = visitTypeOptions(node.getType(), node.getTypeOptions());
            if (!sb.isEmpty()) {
                buffer.append("(");
                buffer.append(sb);
                buffer.append(") ");
            }
        }

        return buffer;
    }

    @Override
    public StringBuffer visit(Constraint node) {
        switch (node.getKind()) {
            // SERIAL and AUTO_INCREMENT both become an identity column; any other kind is written
            // by its enum name.
            case SERIAL:
            case AUTO_INCREMENT:
                buffer.append("GENERATED BY DEFAULT AS IDENTITY");
                break;
            default:
                buffer.append(node.getKind());
                break;
        }

        // Parameters follow the keyword in parentheses, separated by commas, and are omitted when
        // the list is empty.
        if (!node.getParameters().isEmpty()) {
            buffer.append("(");
            visitArrayJoin(node.getParameters(), ", ");
            buffer.append(")");
        }

        return buffer;
    }

    @Override
    public StringBuffer visit(CreateStatement node) {
        buffer.append("CREATE TABLE ");
        // The table name uses the column quotes, which the constructor sets to the same character
        // as the table quotes.
        buffer.append(startingColumnQuote).append(node.getName()).append(endingColumnQuote);
        buffer.append(" (");
        for (Column column : node.getColumns()) {
            buffer.append(startingColumnQuote).append(column.getName()).append(endingColumnQuote);
            buffer.append(" ");
            visitColumnType(column, true);
            buffer.append(" ");
            List<Constraint> constraints = new ArrayList<>();
            // Identity constraints are moved to the front of the list, so they come straight after
            // the column type and before the other constraints, which keep their order.
            for (Constraint constraint : column.getConstraints()) {
                if (constraint.getKind() == Constraint.Kind.AUTO_INCREMENT || constraint.getKind() == Constraint.Kind.SERIAL)
                    constraints.add(0, constraint);
                else
                    constraints.add(constraint);
            }
            visitArrayJoin(constraints, " ");
            // The last column is found by identity, and no comma is written after it.
            if (column != node.getColumns().get(node.getColumns().size() - 1))
                buffer.append(", ");
        }
        buffer.append(")");

        return buffer;
    }

    @Override
    public StringBuffer visit(DateAddOperator node) {
        buffer.append("(");
        // A literal on the left is cast by its type: DATETIME to timestamp, and any other type to
        // date.
        if (node.getLeft() instanceof Literal) {
            visit(node.getLeft());
            buffer.append(node.getLeft().getType() == ExpressionType.Type.DATETIME ? "::timestamp" : "::date");
        } else {
            visit(node.getLeft());
        }
        buffer.append(" + ");
        // A literal amount goes inside one quoted interval string with the unit, as in '3
        // day'::interval; any other expression is concatenated with the unit text at run time and
        // the result is cast to interval.
        if (node.getRight() instanceof Literal) {
            buffer.append("'");
            visit(node.getRight());
            buffer.append(" ").append(node.getInterval()).append("'::interval");
        } else {
            buffer.append("(");
            visit(node.getRight());
            buffer.append(" || '").append(node.getInterval()).append("')::interval");
        }

        buffer.append(")");

        return buffer;
    }

    @Override
    public StringBuffer visit(AlterStatement node) {
        buffer.append("ALTER TABLE ");
        buffer.append(startingColumnQuote).append(node.getTable().getName()).append(endingColumnQuote);
        buffer.append(" ");

        if (node.getOperation() == AlterStatement.Operation.RENAME) {
            // A rename of a table reads the new name from the first element. A rename of a column
            // reads the old name from the first element and the new name from the second.
            if (node.getAltered().get(0) instanceof Table) {
                buffer.append("RENAME TO ");
                buffer.append(((Table) node.getAltered().get(0)).getName());
            } else {
                buffer.append("RENAME COLUMN ");
                buffer.append(((Column) node.getAltered().get(0)).getName());
                buffer.append(" TO ");
                buffer.append(((Column) node.getAltered().get(1)).getName());
            }
        } else {
            // Every other operation expects a Column as the first element, and the cast throws
            // ClassCastException otherwise.
            Column column = (Column) node.getAltered().get(0);

            // MODIFY becomes ALTER COLUMN name TYPE type, while other operations are written by
            // their enum name followed by the column name.
            if (node.getOperation() == AlterStatement.Operation.MODIFY) {
                buffer.append("ALTER COLUMN ");
            } else {
                buffer.append(node.getOperation()).append(" ");
            }

            buffer.append(column.getName());
            buffer.append(" ");

            if (node.getOperation() == AlterStatement.Operation.ADD || node.getOperation() == AlterStatement.Operation.MODIFY) {
                if (node.getOperation() == AlterStatement.Operation.MODIFY)
                    buffer.append("TYPE ");

                // The type is written only when the column has one, and constraints follow it,
                // separated by spaces.
                if (column.getType() != null) {
                    visitColumnType(column, true);
                }

                if (!column.getConstraints().isEmpty()) {
                    buffer.append(" ");
                    visitArrayJoin(column.getConstraints(), " ");
                }
            }
        }

        return buffer;
    }

    @Override
    public StringBuffer visit(AddConstraint node) {
        // UNIQUE and INDEX are passed to visitAddIndexConstraint. PRIMARY_KEY is written as ALTER
        // TABLE ... ADD PRIMARY KEY on the node's single column.
        switch (node.getConstraint().getKind()) {
            case UNIQUE:
            case INDEX:
                return visitAddIndexConstraint(node);

            case PRIMARY_KEY:
                buffer.append("ALTER TABLE ");
                visit(node.getColumn().getTable());
                buffer.append(" ADD PRIMARY KEY (");
                buffer.append(node.getColumn().getName());
                buffer.append(")");
                return buffer;
        }

        // Any other constraint kind appends nothing and returns null rather than the buffer, so
        // callers must allow for null.
        return null;
    }

    @Override
    public StringBuffer visit(RemoveConstraint node) {
        return visitRemoveIndexOnly(node);
    }

}
