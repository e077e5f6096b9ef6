/*
 * Renders query-builder node trees as MySQL SQL text. The constructor sets backtick quoting for
 * tables and columns, a default charset of utf8mb4, and a table that maps date-pattern tokens to
 * MySQL DATE_FORMAT specifiers. Every visit method appends to the buffer inherited from
 * ToSqlVisitor and returns it, so nested visits write their text in call order. Several methods
 * (Format, CollateMatch, CommentStatement) build a new node tree and visit that instead of writing
 * text directly. getTypeWithOptions maps MySQL type names back to ExpressionType, and
 * visitColumnType writes them out again.
 */
package fr.renrotor.fnh.querybuilder.visitors;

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
import fr.renrotor.fnh.querybuilder.nodes.Literal;
import fr.renrotor.fnh.querybuilder.nodes.NamedFunction;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.GroupConcatFunction;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.DateAddOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.RegexMatchOperator;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.AddConstraint;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.AlterStatement;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.CommentStatement;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.RemoveConstraint;
import fr.renrotor.fnh.querybuilder.nodes.statements.InsertStatement;

import java.util.Arrays;
import java.util.List;

public class MySqlVisitor extends ToSqlVisitor {

    public MySqlVisitor() {
        super();

        this.startingColumnQuote = "`";
        this.startingTableQuote = "`";
        this.endingColumnQuote = "`";
        this.endingTableQuote = "`";

        // Fills the inherited dateMapping, which visit(FormatDate) passes to
        // convertFormatTimeToSQL.
        this.setDateMapping();

        // Used by visit(Collate) whenever a Collate node names no charset of its own.
        this.charset = "utf8mb4";
    }

    /**
     * Keys are date-pattern tokens and values are MySQL DATE_FORMAT specifiers; for example "mm"
     * maps to "%i" (minutes), not "%m", which is what "MM" (month) maps to. How overlapping tokens
     * such as "yyyy" and "yy" are matched is decided by convertFormatTimeToSQL.
     */
    private void setDateMapping() {
        dateMapping.put("yyyy", "%Y");
        dateMapping.put("yy", "%y");
        dateMapping.put("MMMM", "%M");
        dateMapping.put("MMM", "%b");
        dateMapping.put("MM", "%m");
        dateMapping.put("DDD", "%j");
        dateMapping.put("EEEE", "%W");
        dateMapping.put("a", "%p");
        dateMapping.put("E", "%a");
        dateMapping.put("SSS", "%f");
        dateMapping.put("ss", "%S");
        dateMapping.put("dd", "%d");
        dateMapping.put("u", "%w");
        dateMapping.put("HH", "%H");
        dateMapping.put("hh", "%h");
        dateMapping.put("mm", "%i");
    }

    @Override
    public ExpressionType getTypeWithOptions(String dbType, Integer columnSize, Integer decimalDigits) {
        // The match is exact and case-sensitive, and a null dbType throws NullPointerException
        // because it is a switch on a String. UNSIGNED variants map to the same types as their
        // signed forms. "INTEGER", a synonym of INT, maps to a 4-byte integer, and MEDIUMINT to a
        // 3-byte integer, matching the size-3 case in visitColumnType. columnSize and
        // decimalDigits are only read for DECIMAL, VARCHAR, CHAR and TEXT. Any other name becomes
        // a specific type, which visitColumnType writes back out unchanged under UNKNOWN.
        switch (dbType) {
            case "TINYINT":
            case "TINYINT UNSIGNED":
                return ExpressionType.tinyint();
            case "SMALLINT":
            case "SMALLINT UNSIGNED":
                return ExpressionType.smallint();
            case "MEDIUMINT":
            case "MEDIUMINT UNSIGNED":
                return ExpressionType.integer(3);
            case "INT":
            case "INT UNSIGNED":
            case "INTEGER":
                return ExpressionType.integer();
            case "BIGINT":
            case "BIGINT UNSIGNED":
                return ExpressionType.bigint();
            case "DECIMAL":
                return ExpressionType.decimal(columnSize, decimalDigits);
            case "DOUBLE":
                return ExpressionType.floating(64);
            case "FLOAT":
                return ExpressionType.floating(32);
            case "VARCHAR":
            case "CHAR":
                return ExpressionType.string(columnSize);
            case "TEXT":
                return ExpressionType.text(columnSize);
            case "DATE":
                return ExpressionType.date();
            case "DATETIME":
                return ExpressionType.datetime();
            case "TIME":
                return ExpressionType.time();
            case "BOOLEAN":
            case "BIT":
                return ExpressionType.bool();
            default:
                return ExpressionType.specific(dbType);
        }
    }

    @Override
    public StringBuffer visit(ConcatFunction node) {
        this.buffer.append("CONCAT(");
        // Arguments are joined with ", ", so args a and b render as CONCAT(a, b).
        this.visitArrayJoin(node.getArgs(), ", ");
        this.buffer.append(")");

        return this.buffer;
    }

    @Override
    public StringBuffer visit(Cast node) {

        this.buffer.append("CAST(");
        this.visit(node.getNode());
        this.buffer.append(" AS ");
        // Passes inCast=true so that a STRING target renders as "char", because MySQL CAST accepts
        // CHAR but not VARCHAR as a target type.
        this.visit(node.getCastingType(), true);
        this.buffer.append(")");

        return this.buffer;
    }

    @Override
    public StringBuffer visit(ExpressionType.Type type) {
        // Outside a cast, STRING renders as VARCHAR.
        this.visit(type, false);
        return this.buffer;
    }

    public StringBuffer visit(ExpressionType.Type type, Boolean inCast) {
        switch(type) {
            case INTEGER:
                // MySQL CAST takes SIGNED, not INTEGER, as an integer target.
                this.buffer.append(inCast ? "SIGNED" : "INTEGER");
                break;
            case NUMBER:
                this.buffer.append("DECIMAL");
                break;
            case STRING:
                this.buffer.append(inCast ? "char" : "VARCHAR");
                break;
            case DATE:
                this.buffer.append("DATE");
                break;
            case DATETIME:
                this.buffer.append("DATETIME");
                break;
            // Any type other than these five writes the placeholder text "[TYPE UNSUPPORTED]"
            // instead of a type name.
            default:
                this.buffer.append("[TYPE UNSUPPORTED]");
                break;
        }

        return this.buffer;
    }

    @Override
    public StringBuffer visit(DateSubPart node) {

        // The kind's enum name becomes the function name, so kind YEAR on d renders YEAR(d).
        switch (node.getKind()) {
            case WEEKDAY:
                this.buffer.append(node.getKind()).append("(");
                this.visit(node.getDate());
                // MySQL WEEKDAY counts Monday as 0 through Sunday as 6; adding 1 shifts the result
                // into the range 1 to 7.
                this.buffer.append(") + 1");
                break;
            default:
                this.buffer.append(node.getKind()).append("(");
                this.visit(node.getDate());
                this.buffer.append(")");

        }


        return this.buffer;
    }

    @Override
    public StringBuffer visit(Format node) {
        String sign = "";
        // The '+' flag gives "+" and the ' ' flag gives " ", checked in that order, for a value
        // that is not negative; a negative value, told by the value itself, gets "-" in their
        // place. The digits themselves are always formatted from the absolute value.
        if (node.getFlags().contains("+")) {
            sign = "+";
        } else if (node.getFlags().contains(" ")) {
            sign = " ";
        }
        Expression negative = NumberExpressions.lt(node.getNumber(), 0);

        Expression numberAbsExpression = NumberExpressions.abs(node.getNumber());
        Node number;

        // Scientific form splits abs(n) into a mantissa, abs(n) / 10^floor(log10(abs(n))), and an
        // exponent, floor(log10(abs(n))). For 12345 the exponent is 4 and the mantissa is 1.2345;
        // with precision 2 this gives FORMAT(1.2345, 2, locale), then the format type, then
        // FORMAT(4, 0).
        if(node.getScientific()) {
            // Fresh visitors render each subexpression into their own buffers, leaving this.buffer
            // untouched. The rendered text is then passed as a FORMAT argument.
            MySqlVisitor operationVisitor = new MySqlVisitor();
            operationVisitor.visit(NumberExpressions.div(
                    numberAbsExpression,
                    NumberExpressions.pow(
                            10,
                            NumberExpressions.floor(NumberExpressions.log10(numberAbsExpression))
                    )
            ));

            MySqlVisitor expVisitor = new MySqlVisitor();
            expVisitor.visit(NumberExpressions.floor(NumberExpressions.log10(numberAbsExpression)));

            number = new ConcatFunction(Arrays.asList(
                    new NamedFunction("FORMAT", Arrays.asList(operationVisitor.buffer, node.getPrecision(), node.getLocale())),
                    node.getFormatType(),
                    new NamedFunction("FORMAT", Arrays.asList(expVisitor.buffer, 0))
            ));
        } else {
            number = new NamedFunction("FORMAT", Arrays.asList(numberAbsExpression, node.getPrecision(), node.getLocale()));
        }

        Node repeated = Expression.of("");

        // A width of 0 means no padding. Otherwise the pad character is a space when '-' is set,
        // '0' when only '0' is set, and a space by default.
        if(node.getWidth() != 0) {
            String toRepeat = node.getFlags().contains("-") ? " " : node.getFlags().contains("0") ? "0" : " ";
            // remain is the pad length: abs(width) minus (the formatted length plus the sign
            // length). For width 8, sign "-" and formatted "12.50": 8 - (5 + 1) = 2.
            Node remain = NumberExpressions.sub(NumberExpressions.abs(node.getWidth()), NumberExpressions.add(StringExpressions.length(number), new Case().when(negative).then(1).otherwise(sign.length())));
            Node comparison = NumberExpressions.gt(remain, 0);
            Node caseTrue = Expressions.repeat(toRepeat, remain);
            // The IF yields an empty string when remain is zero or negative, so a number already
            // wider than width is never truncated.
            repeated =  new NamedFunction("IF", Arrays.asList(comparison, caseTrue, ""));
        }

        // Padding lands in one of three places. With no flags it goes before the sign, e.g. "
        // -12.50". With '0' it goes between the sign and the digits, e.g. "-0012.50". With '-' it
        // goes after the digits, e.g. "-12.50  ", and '-' overrides '0'.
        Node before = (!node.getFlags().contains("0") && !node.getFlags().contains("-")) ? repeated : Expression.of("");
        Node middle = (node.getFlags().contains("0") && !node.getFlags().contains("-")) ? repeated : Expression.of("");
        Node after = node.getFlags().contains("-") ? repeated : Expression.of("");

        Node fullNumber = new ConcatFunction(Arrays.asList(before, new Case().when(negative).then("-").otherwise(sign), middle, number, after));

        List<Object> toConcat = Arrays.asList(
                node.getPrefix(),
                fullNumber,
                node.getSuffix()
        );

        ConcatFunction numberConcat = new ConcatFunction(toConcat);

        // Visiting the built tree appends CONCAT(prefix, CONCAT(before, sign, middle, number,
        // after), suffix) through visit(ConcatFunction).
        this.visit(numberConcat);

        return this.buffer;
    }

    @Override
    public StringBuffer visit(FormatDate node) {
        this.buffer.append("DATE_FORMAT(");
        // CONVERT_TZ is emitted only when a target zone is set; the source zone is passed as
        // given, even if it is null.
        if(node.getToTimeZone() != null) {
            this.buffer.append("CONVERT_TZ(");
            this.visit(node.getDate());
            this.buffer.append(", ");
            this.visit(Expression.of(node.getFromTimeZone()));
            this.buffer.append(", ");
            this.visit(Expression.of(node.getToTimeZone()));
            this.buffer.append(")");
        } else {
            this.visit(node.getDate());
        }
        this.buffer.append(", ");
        // The pattern is translated token by token through dateMapping and emitted as a literal.
        this.visit(Literal.of(convertFormatTimeToSQL(node.getFormat(), dateMapping)));
        this.buffer.append(")");
        return this.buffer;
    }

    @Override
    public StringBuffer visit(Collate node) {
        this.visit(node.getNode());
        this.buffer.append(" COLLATE ");

        // An explicit collation name wins and returns early, skipping the charset-based choice.
        if(!node.getCollation().isEmpty()) {
            this.buffer.append(node.getCollation());
            return this.buffer;
        }

        String charset = node.getCharset().isEmpty() ? this.charset : node.getCharset();

        // The choice is: case- and accent-insensitive on a utf8 charset gives, for example,
        // utf8mb4_0900_ai_ci; the same request on another charset falls back to _bin.
        // Case-insensitive only gives _general_ci, e.g. utf8mb4_general_ci. Everything else,
        // including accent-insensitive without case-insensitive, gives _bin.
        if(node.getCi() && node.getAi()) {
            if(charset.contains("utf8")) {
                this.buffer.append(charset).append("_0900_ai_ci");
            } else {
                this.buffer.append(charset).append("_bin");
            }
        } else if (node.getCi()) {
            this.buffer.append(charset).append("_general_ci");
        } else {
            this.buffer.append(charset).append("_bin");
        }

        return this.buffer;
    }

    @Override
    public StringBuffer visit(DateDuration node) {
        this.buffer.append("TIMESTAMPDIFF(");
        // The date part and both endpoints are written from their string form, with each endpoint
        // wrapped in single quotes; they are not visited as nodes.
        this.buffer.append(node.getDatePart());
        this.buffer.append(", '");
        this.buffer.append(node.getFrom());
        this.buffer.append("', '");
        this.buffer.append(node.getTo());
        this.buffer.append("')");

        return this.buffer;
    }

    @Override
    public StringBuffer visit(DateAddOperator node) {
        this.buffer.append("DATE_ADD(");
        this.visit(node.getLeft());
        this.buffer.append(", INTERVAL ");
        this.visit(node.getRight());
        // The right operand is the interval amount and getInterval() the unit, e.g. DATE_ADD(d,
        // INTERVAL 3 DAY).
        this.buffer.append(" ").append(node.getInterval()).append(")");
        return this.buffer;
    }

    @Override
    public StringBuffer visit(CollateMatch node) {
        if(node.getCi() && !node.getAi()) {
            /*
            Case-insensitive, accent-sensitive match: compare both sides lowercased with LIKE
             */
            this.visit(StringExpressions.lower(node.getLeft()));
            this.buffer.append(" LIKE ");
            this.visit(StringExpressions.lower(node.getRight()));
        } else {
            // Every other combination wraps both sides in a Collate node and compares them for
            // equality, so the collation chosen in visit(Collate) decides the match.
            this.visit(StringExpressions.collate(node.getLeft(), node.getCi(), node.getAi()).eq(StringExpressions.collate(node.getRight(), node.getCi(), node.getAi())));
        }

        return this.buffer;
    }

    @Override
    public StringBuffer visit(RegexMatchOperator node) {
        this.visit(node.getLeft());
        this.buffer.append(" REGEXP ");
        this.visit(node.getRight());
        return this.buffer;
    }

    @Override
    public StringBuffer visit(GroupConcatFunction node) {
        this.buffer.append("GROUP_CONCAT(");
        // Only the first argument is rendered, so at least one argument is required or get(0)
        // throws. ORDER BY appears only when orders exist, while SEPARATOR is always written.
        this.visit(node.getArgs().get(0));
        if(!node.getOrders().isEmpty()) {
            this.buffer.append(" ORDER BY ");
            this.visitArrayJoin(node.getOrders(), ", ");
        }
        this.buffer.append(" SEPARATOR ");
        this.visit(node.getSeparator());
        this.buffer.append(")");
        return this.buffer;
    }

    @Override
    public StringBuffer visit(JsonGet node) {
        // JSON_EXTRACT gives a string member as a quoted JSON string; unquoting gives its text.
        this.buffer.append("JSON_UNQUOTE(");
        super.visit(node);
        this.buffer.append(")");
        return this.buffer;
    }

    @Override
    public StringBuffer visit(CommentStatement node) {

        // MySQL has no COMMENT ON statement, so table and column comments are rewritten as ALTER
        // TABLE statements and visited. Any other commented target appends nothing.
        if(node.getCommented() instanceof Table) {
            this.visit(new AlterStatement((Table) node.getCommented()).comment(node.getComment()));
        } else if (node.getCommented() instanceof Column) {
            // The comment is a MODIFY that restates the column, without its keys and indexes,
            // which stay on the table and would be defined twice.
            Column column = (Column) node.getCommented();
            List<Constraint> constraints = column.getConstraints().stream().filter(c -> c.getKind() != Constraint.Kind.PRIMARY_KEY
                    && c.getKind() != Constraint.Kind.UNIQUE && c.getKind() != Constraint.Kind.INDEX).toList();
            Column restated = new Column(column.getTable(), column.getName(), column.getColumnType(), constraints);
            this.visit(new AlterStatement(column.getTable()).comment(restated, node.getComment()));
        }

        return this.buffer;
    }

    @Override
    public StringBuffer visitColumnType(Column node, boolean parameters) {
        switch (node.getType()) {
            case INTEGER:
            case NUMBER:
                // The size is a byte count: 1 gives TINYINT, 2 SMALLINT, 3 MEDIUMINT, 8 BIGINT,
                // and any other size, including 4, gives INT. This mirrors getTypeWithOptions.
                switch (node.getColumnType().getSize()) {
                    case 1:
                        this.buffer.append("TINYINT");
                        break;
                    case 2:
                        this.buffer.append("SMALLINT");
                        break;
                    case 3:
                        this.buffer.append("MEDIUMINT");
                        break;
                    case 8:
                        this.buffer.append("BIGINT");
                        break;
                    default:
                        this.buffer.append("INT");
                        break;
                }
                break;
            case STRING:
                this.buffer.append("VARCHAR");

                // parameters controls whether the length is written, e.g. VARCHAR(255) versus a
                // bare VARCHAR.
                if (parameters) {
                    this.buffer.append("(").append(node.getColumnType().getSize()).append(")");
                }

                break;
            case UNKNOWN:
                this.buffer.append(node.getColumnType().getSpecificTypeName());
                break;
            case FLOAT:
                Integer precision = node.getColumnType().getPrecision();
                // Only a precision of exactly 32 gives FLOAT; any other value gives DOUBLE,
                // matching floating(32) and floating(64) in getTypeWithOptions.
                if(precision == 32) {
                    this.buffer.append("FLOAT");
                } else {
                    this.buffer.append("DOUBLE");
                }
                break;
            case DECIMAL:
                this.buffer.append("DECIMAL");
                // Writes precision then scale, e.g. DECIMAL(10,2).
                if(parameters) {
                    this.buffer.append("(").append(node.getColumnType().getPrecision()).append(",").append(node.getColumnType().getScale()).append(")");
                }
                break;
            default:
                // Falls back to the type's enum name, e.g. DATE or DATETIME.
                this.buffer.append(node.getType());
                break;
        }
        return this.buffer;
    }

    @Override
    public StringBuffer visit(AddConstraint node) {
        switch (node.getConstraint().getKind()) {
            case INDEX:
            case UNIQUE:
                // Index and unique constraints use the inherited visitAddIndexConstraint.
                return this.visitAddIndexConstraint(node);
            case PRIMARY_KEY:
                this.buffer.append("ALTER TABLE ");
                this.visit(node.getColumn().getTable());
                this.buffer.append(" ADD PRIMARY KEY (");
                // Covers a single column only; its name is appended as stored, without passing
                // through column quoting.
                this.buffer.append(node.getColumn().getName());
                this.buffer.append(")");

                return this.buffer;
            default:
                // Any other constraint kind appends nothing and returns null instead of the
                // buffer, so callers must handle null.
                return null;
        }
    }

    @Override
    public StringBuffer visit(RemoveConstraint node) {
        // Removing constraints uses the generic ToSqlVisitor rendering unchanged.
        return super.visit(node);
    }

    @Override
    public StringBuffer visit(InsertStatement node) {
        int start = buffer.length();
        super.visit(node);
        // An insert that ignores conflicts is INSERT IGNORE INTO, which skips duplicate keys.
        if (node.ignoredConflict())
            buffer.insert(start + "INSERT".length(), " IGNORE");
        return buffer;
    }
}
