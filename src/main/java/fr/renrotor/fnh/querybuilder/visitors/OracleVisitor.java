/*
 * Renders the query builder's node trees as Oracle SQL text. Each visit overload appends its piece
 * to the inherited buffer and recurses into child nodes, so the order of calls decides the order
 * of the output. Many overloads build helper nodes such as NamedFunction, Case, ConcatFunction or
 * DateDuration and visit those instead of writing text directly. The constructor sets double-quote
 * identifier quoting and a date-pattern mapping that FormatDate uses. getTypeWithOptions and
 * visitColumnType convert between Oracle column types and ExpressionType in both directions.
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
import fr.renrotor.fnh.querybuilder.nodes.FirstValue;
import fr.renrotor.fnh.querybuilder.nodes.Format;
import fr.renrotor.fnh.querybuilder.nodes.FormatDate;
import fr.renrotor.fnh.querybuilder.nodes.JsonGet;
import fr.renrotor.fnh.querybuilder.nodes.JsonNode;
import fr.renrotor.fnh.querybuilder.nodes.JsonSet;
import fr.renrotor.fnh.querybuilder.nodes.LastValue;
import fr.renrotor.fnh.querybuilder.nodes.Literal;
import fr.renrotor.fnh.querybuilder.nodes.Locate;
import fr.renrotor.fnh.querybuilder.nodes.NamedFunction;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.Pow;
import fr.renrotor.fnh.querybuilder.nodes.Repeat;
import fr.renrotor.fnh.querybuilder.nodes.SqlTemplate;
import fr.renrotor.fnh.querybuilder.nodes.Substring;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.GroupConcatFunction;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.AliasOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.DateAddOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.DivOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.EqualityOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.MulOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.RegexMatchOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.SubOperator;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.AddConstraint;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.RemoveConstraint;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.AlterStatement;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.DropStatement;
import fr.renrotor.fnh.querybuilder.nodes.statements.InsertStatement;
import fr.renrotor.fnh.querybuilder.nodes.statements.SelectStatement;
import fr.renrotor.fnh.querybuilder.nodes.statements.UpdateStatement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class OracleVisitor extends ToSqlVisitor {
    /**
     * Used with UNACCENT_CHARS as the second and third arguments of TRANSLATE in the CollateMatch
     * visit. TRANSLATE replaces each character of the first set with the character at the same
     * position in the second.
     */
    private static final String ACCENT_CHARS = "\u00c4\u00e4\u00c0\u00e0\u00c1\u00e1\u00c2\u00e2\u00c3\u00e3\u00c5\u00e5\u01cd\u01ce\u0104\u0105\u0102\u0103\u00c6\u00e6\u0100\u0101\u00c7\u00e7\u0106\u0107\u0108\u0109\u010c\u010d\u010e\u0111\u0110\u010f\u00f0\u00c8\u00e8\u00c9\u00e9\u00ca\u00ea\u00cb\u00eb\u011a\u011b\u0118\u0119\u0116\u0117\u0112\u0113\u011c\u011d\u0122\u0123\u011e\u011f\u0124\u0125\u00cc\u00ec\u00cd\u00ed\u00ce\u00ee\u00cf\u00ef\u0131\u012a\u012b\u012e\u012f\u0134\u0135\u0136\u0137\u0139\u013a\u013b\u013c\u0141\u0142\u013d\u013e\u013f\u0140\u00d1\u00f1\u0143\u0144\u0147\u0148\u0145\u0146\u00d6\u00f6\u00d2\u00f2\u00d3\u00f3\u00d4\u00f4\u00d5\u00f5\u0150\u0151\u00d8\u00f8\u0152\u0153\u0154\u0155\u0158\u0159\u1e9e\u00df\u015a\u015b\u015c\u015d\u015e\u015f\u0160\u0161\u0218\u0219\u0164\u0165\u0162\u0163\u00de\u00fe\u021a\u021b\u00dc\u00fc\u00d9\u00f9\u00da\u00fa\u00db\u00fb\u0170\u0171\u0168\u0169\u0172\u0173\u016e\u016f\u016a\u016b\u0174\u0175\u00dd\u00fd\u0178\u00ff\u0176\u0177\u0179\u017a\u017d\u017e\u017b\u017c";
    private static final String UNACCENT_CHARS = "AaAaAaAaAaAaAaAaAaAaAaCcCcCcCcDdDdoEeEeEeEeEeEeEeEeGgGgGgHhIiIiIiIilIiIiJJKkLlLlLlLlLlNnNnNnNnOoOoOoOoOoOoOoooRrRrssSsSsSsSsSsTtTt\u00debTtUuUuUuUuUuUuUuUuUuWwYyYyYyZzZzZz";

    /**
     * Tables and columns share double quotes, so "users"."id" style identifiers keep their case.
     * Keys in dateMapping are Java date-pattern tokens, and values are Oracle TO_CHAR format
     * elements, read by convertFormatTimeToSQL in the FormatDate visit.
     */
    public OracleVisitor() {
        this.startingColumnQuote = "\"";
        this.startingTableQuote = "\"";
        this.endingColumnQuote = "\"";
        this.endingTableQuote = "\"";

        this.dateMapping.put("yyyy", "YYYY");
        this.dateMapping.put("yy", "YY");
        // The FM prefix turns off Oracle's blank padding, so month and day names come out without
        // trailing spaces.
        this.dateMapping.put("MMMM", "FMMonth");
        this.dateMapping.put("MMM", "FMMon");
        this.dateMapping.put("MM", "MM");
        this.dateMapping.put("DDD", "DDD");
        this.dateMapping.put("dd", "DD");
        this.dateMapping.put("a", "AM");
        this.dateMapping.put("EEEE", "FMDay");
        this.dateMapping.put("E", "Dy");
        this.dateMapping.put("u", "D");
        this.dateMapping.put("HH", "HH24");
        this.dateMapping.put("hh", "HH12");
        this.dateMapping.put("mm", "MI");
        this.dateMapping.put("SSS", "FF3");
        this.dateMapping.put("ss", "SS");
    }

    /**
     * Only the part before the first parenthesis picks the case: "NUMBER(10)" splits into
     * ["NUMBER", "10"]. The sizes themselves come from columnSize and decimalDigits. For NUMBER
     * without decimals, columnSize must be non-null, because it is unboxed in the comparisons.
     */
    @Override
    public ExpressionType getTypeWithOptions(String dbType, Integer columnSize, Integer decimalDigits) {
        List<String> typeArray = List.of(dbType.split("\\(|\\)"));
        switch (typeArray.get(0)) {
            case "NUMBER":
                // Decimals are checked first, so NUMBER(10,2) becomes decimal(10, 2) and not an
                // integer.
                if (decimalDigits != null && decimalDigits > 0) {
                    return ExpressionType.decimal(columnSize, decimalDigits);
                } else if (columnSize == 1) {
                    return ExpressionType.bool();
                } else if (columnSize <= 3) {
                    return ExpressionType.tinyint();
                } else if (columnSize <= 5) {
                    return ExpressionType.smallint();
                } else if (columnSize <= 7) {
                    return ExpressionType.integer(3);
                } else if (columnSize <= 10) {
                    return ExpressionType.integer(4);
                } else {
                    return ExpressionType.integer(8);
                }
            case "DATE":
                return ExpressionType.date();
            case "TIMESTAMP":
                return ExpressionType.datetime();
            case "FLOAT":
                return ExpressionType.floating(columnSize);
            case "VARCHAR2":
                // A one-character VARCHAR2 is also read as a boolean column.
                if (columnSize == 1) {
                    return ExpressionType.bool();
                }

                return ExpressionType.string(columnSize);
            case "CLOB":
                return ExpressionType.text();
            default:
                // The full dbType, parentheses included, is kept for types not listed.
                return ExpressionType.specific(dbType);
        }
    }

    /**
     * Text is quoted with inner quotes doubled, so O'Brien becomes 'O''Brien'. Patterns are
     * written from their toString the same way. Dates go through TO_DATE at day precision when the
     * literal's type is DATE, and otherwise through TO_TIMESTAMP with milliseconds.
     * SimpleDateFormat formats in the JVM's default time zone. Booleans become 1 or 0, matching
     * the NUMBER(1) columns written for BOOLEAN.
     */
    @Override
    public StringBuffer visit(Literal node) {
        Object value = node.getValue();

        if (value instanceof String) {
            buffer.append("'").append(((String) value).replaceAll("'", "''")).append("'");
        } else if (value instanceof Pattern) {
            buffer.append("'").append(value.toString().replaceAll("'", "''")).append("'");
        } else if (value == null) {
            buffer.append("NULL");
        } else if (value instanceof Date) {
            if (node.getType() == ExpressionType.Type.DATE) {
                buffer.append("TO_DATE('").append(new SimpleDateFormat("yyyy-MM-dd").format(value)).append("', 'YYYY-MM-DD')");
            } else {
                buffer.append("TO_TIMESTAMP('").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(value)).append("', 'YYYY-MM-DD HH24:MI:SS.FF')");
            }
        } else if (value instanceof Boolean) {
            buffer.append(((Boolean) value) ? "1" : "0");
        } else {
            // Numbers and other values are written through toString.
            buffer.append(node.getValue().toString().replaceAll("'", "\\\\'"));
        }

        return buffer;
    }

    /**
     * Only these five target types are handled. Any other type produces the quoted text '[TYPE
     * UNSUPPORTED]' instead of an exception. The DATE case parses with a fixed 'YYYY-MM-DD
     * HH24:MI:SS' pattern, so text given to it must match that layout.
     */
    @Override
    public StringBuffer visit(Cast node) {
        switch (node.getCastingType()) {
            case INTEGER:
                buffer.append("CAST(");
                visit(node.getNode());
                buffer.append(" AS ");
                visit(node.getCastingType());
                buffer.append(")");
                break;
            case NUMBER:
                buffer.append("TO_NUMBER(");
                visit(node.getNode());
                buffer.append(")");
                break;
            case STRING:
                buffer.append("TO_CHAR(");
                visit(node.getNode());
                buffer.append(")");
                break;
            case DATETIME:
                buffer.append("CAST(");
                visit(node.getNode());
                buffer.append(" AS TIMESTAMP");
                buffer.append(")");
                break;
            case DATE:
                buffer.append("TO_DATE(");
                visit(node.getNode());
                buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
                break;
            default:
                buffer.append("'[TYPE UNSUPPORTED]'");
                break;
        }

        return buffer;
    }

    /**
     * Arguments are passed to SUBSTR in the order the node holds them.
     */
    @Override
    public StringBuffer visit(Substring node) {
        buffer.append("SUBSTR(");
        visitArrayJoin(node.getArgs(), ", ");
        buffer.append(")");
        return buffer;
    }

    /**
     * TO_CHAR(date, 'D') gives a day number from 1 to 7. MOD(x + 5, 7) + 1 shifts it down by one
     * with wrap-around: x = 2 gives MOD(7, 7) + 1 = 1, and x = 1 gives MOD(6, 7) + 1 = 7. Every
     * other kind is written as EXTRACT with the enum constant's name.
     */
    @Override
    public StringBuffer visit(DateSubPart node) {
        switch (node.getKind()) {
            case WEEKDAY:
                buffer.append("MOD(TO_CHAR(");
                visit(node.getDate());
                buffer.append(", 'D') + 5, 7) + 1");
                break;
            default:
                buffer.append("EXTRACT(").append(node.getKind()).append(" FROM ");
                visit(node.getDate());
                buffer.append(")");
                break;
        }
        return buffer;
    }

    /**
     * Without returning, each row becomes a one-row SELECT from DUAL, and rows are chained with
     * UNION ALL. Two rows give INSERT INTO "t" ("a", "b") (SELECT 1, 2 FROM DUAL) UNION ALL
     * (SELECT 3, 4 FROM DUAL). With returning, each row is written as VALUES (...), followed by
     * visitReturning.
     */
    @Override
    public StringBuffer visit(InsertStatement node) {
        buffer.append("INSERT INTO ");
        visit(node.getTable());

        buffer.append(" (");
        // cpt counts the items already written, so separators go only between items and never
        // before the first.
        int cpt = 0;
        for (String column : node.getColumns()) {
            if (cpt != 0) {
                buffer.append(", ");
            }
            buffer.append(startingColumnQuote).append(column).append(endingColumnQuote);
            cpt++;
        }
        buffer.append(") ");
        cpt = 0;
        for (List<Expression> row : node.getValues()) {
            if (cpt != 0) {
                buffer.append(" UNION ALL ");
            }
            if (node.isReturning()) {
                buffer.append("VALUES (");
            } else {
                buffer.append("(SELECT ");
            }
            this.visitArrayJoin(row, ", ");
            if (node.isReturning()) {
                buffer.append(")");
            } else {
                buffer.append(" FROM DUAL)");
            }
            cpt++;
        }

        if (node.isReturning()) {
            visitReturning(node);
        }

        return buffer;
    }

    /**
     * Each assignment is rendered as an EqualityOperator between a quoted column template and the
     * value, giving "a" = 1. Assignments follow the iteration order of the values map. The WHERE
     * part is left to visitWhere, with the target table and any joins.
     */
    @Override
    public StringBuffer visit(UpdateStatement node) {
        buffer.append("UPDATE ");
        visit(node.getFrom());
        buffer.append(" SET ");
        Boolean first = true;

        for (Map.Entry<String, Expression> entry : node.getValues().entrySet()) {
            if (!first) {
                buffer.append(", ");
            } else {
                first = false;
            }
            visit(new EqualityOperator(new SqlTemplate(startingColumnQuote + entry.getKey() + endingColumnQuote), entry.getValue()));
        }

        visitWhere(node.getFrom(), node.getWhere(), node.getJoins());
        return buffer;
    }

    /**
     * The first two arguments are swapped, because INSTR takes the searched text first:
     * Locate(needle, haystack) becomes INSTR(haystack, needle). Any further arguments, such as a
     * start position, follow in their original order. At least two arguments are required.
     */
    @Override
    public StringBuffer visit(Locate node) {
        buffer.append("INSTR(");
        visit(node.getArgs().get(1));
        buffer.append(", ");
        visit(node.getArgs().get(0));
        for(int i = 2; i < node.getArgs().size(); i++) {
            buffer.append(", ");
            visit(node.getArgs().get(i));
        }

        buffer.append(")");
        return buffer;
    }

    /**
     * Arguments go to POWER in order, base then exponent.
     */
    @Override
    public StringBuffer visit(Pow node) {
        buffer.append("POWER(");
        visitArrayJoin(node.getArgs(), ", ");
        buffer.append(")");
        return buffer;
    }

    /**
     * LPAD pads the first argument on the left with copies of itself up to the length given by the
     * second. For a one-character string this repeats it: Repeat('0', 4) gives LPAD('0', 4, '0'),
     * which is '0000'. The Format visit relies on this to build its padding.
     */
    @Override
    public StringBuffer visit(Repeat node) {
        buffer.append("LPAD(");
        visit(node.getArgs().get(0));
        buffer.append(", ");
        visit(node.getArgs().get(1));
        buffer.append(", ");
        visit(node.getArgs().get(0));
        buffer.append(")");
        return buffer;
    }

    /**
     * Builds a printf-style rendering entirely in SQL. TO_CHAR formats the absolute value, a Case
     * adds the sign, and padding is computed from the rendered length. The whole result is
     * concatenated with prefix and suffix.
     */
    @Override
    public StringBuffer visit(Format node) {
        Map<String, String> localeMap = Map.of(
            "fr", ",.",
            "fr_FR", ",.",
            "en", ".,", 
            "en_US", ".,",
            "sv_SE", ",\\"
        );
        
        // Precision 2 gives "90" after the decimal element, and precision 1 gives "0". Precision 0
        // gives no decimal part at all, and no D element either.
        String nineAfter = node.getPrecision() == 0 ? "" : "9".repeat(node.getPrecision() - 1) + "0";
        // Each value holds the decimal character first and the group character second, as
        // NLS_NUMERIC_CHARACTERS expects. The locale must be one of these keys, because the result
        // is dereferenced below.
        String decimalSeparator = localeMap.get(node.getLocale());
        String decimalSeparatorInFormat = node.getPrecision() == 0 ? "" : "D";
        String sign = "";
        // The value itself is printed through ABS, so the sign can be placed before any zero
        // padding: "-" when the value is negative, else what the "+" and " " flags give.
        if (node.getFlags().contains("+")) {
            sign = "+";
        } else if (node.getFlags().contains(" ")) {
            sign = " ";
        }
        Expression negative = NumberExpressions.lt(node.getNumber(), 0);

        String options = String.format("NLS_NUMERIC_CHARACTERS=%s", decimalSeparator);
        String nineBefore;
        // With a group character, the integer part is "999G999G999G999G990": up to 15 digits in
        // groups of three. The final 0 forces a leading digit, so one half prints as 0,5 in fr
        // rather than ,5.
        if (decimalSeparator.length() == 1) {
            nineBefore = "999".repeat(4) + "990";
        } else {
            nineBefore = "999G".repeat(4) + "990";
        }
        Expression numberAbsExpression = NumberExpressions.abs(node.getNumber());
        Node number;
        // The EEEE suffix switches TO_CHAR to exponent notation; otherwise the format is the same.
        if (node.getScientific()) {
            number = new NamedFunction("TO_CHAR", Arrays.asList(
                numberAbsExpression, 
                Expression.of(String.format("FM%s%s%sEEEE", nineBefore, decimalSeparatorInFormat, nineAfter)), 
                options
            ));
        } else {
            number = new NamedFunction("TO_CHAR", Arrays.asList(
                NumberExpressions.abs(node.getNumber()), 
                Expression.of(String.format("FM%s%s%s", nineBefore, decimalSeparatorInFormat, nineAfter)), 
                options
            ));
        } 

        // For sv_SE the group character in the NLS string is a backslash, and it is then replaced
        // by a space. A value of 1234567.5 at precision 1 gives "1\234\567,5", which becomes "1
        // 234 567,5".
        if (localeMap.get(node.getLocale()).contains("\\")) {
            number = StringExpressions.replace(number, "\\", " ");
        }
        
        // The padding width is |width| minus the rendered length and the sign width. The sign
        // width is 1 when the value is negative, and otherwise the length of the flag sign (0 or
        // 1). For width 8, "+" and a rendered "12,50", that is 8 - (5 + 1) = 2. The Case gives an
        // empty string when no padding is needed.
        Node repeated = Expression.of("");
        if (node.getWidth() != 0) {
            // "-" pads with spaces after the number. "0" without "-" pads with zeros. Anything
            // else pads with spaces.
            String toRepeat = node.getFlags().contains("-") ? " " : node.getFlags().contains("0") ? "0" : " ";
            Expression remain = NumberExpressions.sub(
                NumberExpressions.abs(node.getWidth()), 
                NumberExpressions.add(
                    StringExpressions.length(number), 
                    new Case().when(negative).then(1).otherwise(sign.length())
                )
            );
            Node comparison = NumberExpressions.gt(remain, 0);
            Node caseTrue = Expressions.repeat(toRepeat, remain);
            repeated = new Case().when(comparison).then(caseTrue).otherwise("");
        }

        // Exactly one of before, middle and after receives the padding: before the sign for plain
        // right alignment, between sign and digits for zero fill, after the digits for left
        // alignment.
        Node before = !node.getFlags().contains("0") && !node.getFlags().contains("-") ? repeated : Expression.of("");
        Node middle = (node.getFlags().contains("0") && !node.getFlags().contains("-")) ? repeated : Expression.of("");
        Node after = node.getFlags().contains("-") ? repeated : Expression.of("");
        
        // Example: width 8, flag "0", precision 1, locale fr and value -3.5. The number renders as
        // "3,5", the padding width is 8 - (3 + 1) = 4, and the result is "-" + "0000" + "3,5" =
        // "-00003,5".
        Node fullNumber = new ConcatFunction(Arrays.asList(before, new Case().when(negative).then("-").otherwise(sign), middle, number, after));
        List<Object> toConcat = Arrays.asList(node.getPrefix(), fullNumber, node.getSuffix());
        ConcatFunction numberConcat = new ConcatFunction(toConcat);
        visit(numberConcat);
        return buffer;
    }

    /**
     * With a target zone, the date is first read in the source zone and then converted: (date AT
     * TIME ZONE 'from') AT TIME ZONE 'to'. The Java-style format is translated through dateMapping
     * and written as a literal.
     */
    @Override
    public StringBuffer visit(FormatDate node) {
        buffer.append("TO_CHAR(");
        if (node.getToTimeZone() != null) {
            buffer.append("(");
            visit(node.getDate());
            buffer.append(" AT TIME ZONE ");
            visit(Expression.of(node.getFromTimeZone()));
            buffer.append(") AT TIME ZONE ");
            visit(Expression.of(node.getToTimeZone()));
        } else {
            visit(node.getDate());
        }
        
        buffer.append(", ");
        visit(Expression.of(convertFormatTimeToSQL(node.getFormat(), dateMapping)));
        buffer.append(")");
        return buffer;
    }

    /**
     * Only the first argument is aggregated. LISTAGG needs a WITHIN GROUP ordering, so the
     * constant 1 is written when no order is given. Non-empty groups turn the call into an
     * analytic one with OVER (PARTITION BY ...).
     */
    @Override
    public StringBuffer visit(GroupConcatFunction node) {
        buffer.append("LISTAGG(");
        visit(node.getArgs().get(0));
        buffer.append(", ");
        visit(node.getSeparator());
        buffer.append(")");
        
        buffer.append(" WITHIN GROUP (ORDER BY ");
        if (!node.getOrders().isEmpty()) {
            visitArrayJoin(node.getOrders(), ", ");
        } else {
            buffer.append(1);
        }
        buffer.append(")");

        if (!node.getGroups().isEmpty()) {
            buffer.append(" OVER (PARTITION BY ");
            visitArrayJoin(node.getGroups(), ", ");
            buffer.append(")");
        }
        return buffer;
    }

    /**
     * The left side is put in parentheses when its precedence is not above the alias operator's
     * own. The alias follows after a space, without AS. It is written as a quoted identifier only
     * when the right side is a Literal; any other right side leaves just the trailing space.
     */
    @Override
    public StringBuffer visit(AliasOperator node) {
        if(node.getLeft().precedence() <= node.precedence()) {
            buffer.append("(");
            visit(node.getLeft());
            buffer.append(")");
        } else {
            visit(node.getLeft());
        }

        buffer.append(" ");

        if(node.getRight() instanceof Literal) {
            buffer.append(startingColumnQuote).append(((Literal) node.getRight()).getValue()).append(endingColumnQuote);
        }
        return buffer;
    }

    /**
     * The alias is written after a space without AS, for example "users" "u".
     */
    @Override
    public StringBuffer visit(Table node) {
        if (node.getAlias() == null) {
            buffer.append(startingTableQuote).append(node.getName()).append(endingTableQuote);
        } else {
            buffer.append(startingTableQuote).append(node.getName()).append(endingTableQuote).append(" ").append(startingTableQuote).append(node.getAlias()).append(endingTableQuote);
        }
        return buffer;
    }

    /**
     * The CTE prefix, the select list, FROM, joins, WHERE, GROUP BY, HAVING and ORDER BY are
     * appended in that order. With offset 10, limit 5 and alias u, the result is SELECT * FROM
     * (SELECT *, ROWNUM as rnum FROM (inner query) "u" WHERE ROWNUM <= 15) "u" WHERE rnum > 10,
     * where each * is the from table's star column. Nesting makes ROWNUM count rows after the
     * inner ORDER BY.
     */
    @Override
    public StringBuffer visit(SelectStatement node) {
        // The derived tables take the alias when there is one, since the outer queries select
        // through it.
        String table = node.getFrom().getAlias() == null ? node.getFrom().getName() : node.getFrom().getAlias();

        // Offset and limit are emulated by wrapping the query in two ROWNUM-based subqueries
        if(node.getOffset() != null || node.getLimit() != null) {
            buffer.append("SELECT ");
            visit(node.getFrom().get("*"));
            buffer.append(" FROM (SELECT ");
            visit(node.getFrom().get("*"));
            buffer.append(", ROWNUM as rnum FROM (");
        }

        // Each CTE is rendered by this same method, so a CTE with its own offset or limit gets its
        // own wrapping. Names are quoted as tables, entries are comma-separated, and the last is
        // followed by a space before the main SELECT.
        if (!node.getCtes().isEmpty()) {

            buffer.append("WITH ");

            int i = 0;
            for (Map.Entry<String, SelectStatement> cteEntry : node.getCtes().entrySet()) {

                String cteName = cteEntry.getKey();
                SelectStatement cteQuery = cteEntry.getValue();

                visit(new Table(cteName));
                buffer.append(" AS (");
                visit(cteQuery);
                buffer.append(")");

                if (i < node.getCtes().size() - 1) {
                    buffer.append(", ");
                } else {
                    buffer.append(" ");
                }

                i++;
            }
        }

        buffer.append("SELECT ");
        if (node.isDistinct()) {
            buffer.append("DISTINCT ");
        }
        // With no select list, the from table's star column is selected.
        if (node.getSelects().isEmpty()) {
            visit(node.getFrom().get("*"));
        } else {
            this.visitArrayJoin(node.getSelects(), ", ");
        }

        buffer.append(" FROM ");

        // A from node that is an AliasOperator is a derived table. Its left side is rendered in
        // parentheses, and its right side is appended through its string form, not visited.
        if(node.getFromNode() instanceof AliasOperator) {
            AliasOperator alias = (AliasOperator) node.getFromNode();
            buffer.append("(");
            visit(alias.getLeft());
            buffer.append(") ");
            buffer.append(startingTableQuote);
            buffer.append(alias.getRight());
            buffer.append(endingTableQuote);

        } else {
            visit(node.getFrom());
        }

        if (!node.getJoins().isEmpty()) {
            buffer.append(" ");
            // Joins are written in the iteration order of the joins map, separated by spaces.
            this.visitArrayJoin(new ArrayList<Node>(node.getJoins().values()), " ");
        }
        
        if (node.getWhere() != null) {
            buffer.append(" WHERE ");
            visit(node.getWhere());
        }

        if (!node.getGroups().isEmpty()) {
            buffer.append(" GROUP BY ");
            visitArrayJoin(node.getGroups(), ", ");
        }

        if (node.getHaving() != null) {
            buffer.append(" HAVING ");
            visit(node.getHaving());
        }

        if (!node.getOrders().isEmpty()) {
            buffer.append(" ORDER BY ");
            visitArrayJoin(node.getOrders(), ", ");
        }
        if(node.getOffset() != null || node.getLimit() != null) {
            buffer.append(") ").append(startingColumnQuote).append(table).append(endingColumnQuote);
            if(node.getLimit() != null) {
                // ROWNUM counts from the first row, before the offset is skipped, so the inner
                // bound is limit plus offset: offset 10 and limit 5 give 15.
                int limit = node.getOffset() == null ? node.getLimit() : node.getLimit() + node.getOffset();
                buffer.append(" WHERE ROWNUM <= ").append(limit);
            }

            buffer.append(") ").append(startingColumnQuote).append(table).append(endingColumnQuote);

            if(node.getOffset() != null) {
                buffer.append(" WHERE rnum > ").append(node.getOffset());
            }
        }
        return buffer;
    }

    /**
     * When neither flag is set, the node is written unchanged. Otherwise it is wrapped in NLSSORT
     * with a linguistic sort. BINARY_AI is chosen whenever accent-insensitivity is requested, even
     * when case-insensitivity is also set, and BINARY_CI only for case alone.
     */
    @Override
    public StringBuffer visit(Collate node) {
        if (!node.getAi() && !node.getCi()) {
            visit(node.getNode());
        } else {
            buffer.append("NLSSORT(");
            visit(node.getNode());
            buffer.append(", 'NLS_SORT = ");

            buffer.append(node.getAi() ? "BINARY_AI" : "BINARY_CI");

            buffer.append(" NLS_COMP = LINGUISTIC')");
        }

        return buffer;
    }

    /**
     * Both sides of the LIKE always get the same treatment, LOWER, TRANSLATE or both, so value and
     * pattern are compared in the same form. The right side stays a LIKE pattern, so % and _ keep
     * their wildcard meaning.
     */
    @Override
    public StringBuffer visit(CollateMatch node) {
        if(node.getAi() && node.getCi()) {

            buffer.append("LOWER(");
            visit(new NamedFunction("TRANSLATE", Arrays.asList(node.getLeft(), ACCENT_CHARS, UNACCENT_CHARS)));
            buffer.append(") LIKE LOWER(");
            visit(new NamedFunction("TRANSLATE", Arrays.asList(node.getRight(), ACCENT_CHARS, UNACCENT_CHARS)));
            buffer.append(")");

        } else if (node.getCi()) {

            buffer.append("LOWER(");
            visit(node.getLeft());
            buffer.append(") LIKE LOWER(");
            visit(node.getRight());
            buffer.append(")");

        } else if (node.getAi()) {
            visit(new NamedFunction(
                    "TRANSLATE",
                    Arrays.asList(
                            node.getLeft(), ACCENT_CHARS, UNACCENT_CHARS
                    )
            ));

            buffer.append(" LIKE ");

            visit(new NamedFunction(
                    "TRANSLATE",
                    Arrays.asList(
                            node.getRight(), ACCENT_CHARS, UNACCENT_CHARS
                    )
            ));
        } else {
            visit(node.getLeft());
            buffer.append(" LIKE ");
            visit(node.getRight());
        }

        return buffer;
    }

    @Override
    public StringBuffer visit(JsonGet node) {
        // Oracle takes a JSON path as a literal only, so the path is written from the key's text.
        visit(new NamedFunction("JSON_VALUE", Arrays.asList(new JsonNode(node.getNode()), "$." + node.getKey())));
        return buffer;
    }

    /**
     * Produces JSON_TRANSFORM(document, SET '$.key' = value), with the path built from the key
     * text as in JsonGet.
     */
    @Override
    public StringBuffer visit(JsonSet node) {
        buffer.append("JSON_TRANSFORM(");
        visit(new JsonNode(node.getNode()));
        buffer.append(", SET ");
        visit(Expression.of("$." + node.getKey()));
        buffer.append(" = ");
        visit(node.getValue());
        buffer.append(")");
        return buffer;
    }

    /**
     * REGEXP_LIKE is a function-style condition, so the operands become its two arguments instead
     * of sitting around an operator.
     */
    @Override
    public StringBuffer visit(RegexMatchOperator node) {
        buffer.append("REGEXP_LIKE(");
        visit(node.getLeft());
        buffer.append(", ");
        visit(node.getRight());
        buffer.append(")");
        return buffer;
    }

    /**
     * Both ends are cast to DATE first. YEAR subtracts only the year numbers, so the last day of
     * one year to the first day of the next gives 1. MONTH adds 12 per year to the month
     * difference: month 11 to month 2 of the next year gives 1 * 12 + (2 - 11) = 3. DAY is plain
     * DATE subtraction, and WEEK is TRUNC of days / 7, so 20 days give 2. HOUR, MINUTE and SECOND
     * each multiply the next larger unit, which is built as a DateDuration and visited again here.
     * SECOND therefore expands through MINUTE, HOUR and DAY down to the day difference. Parts not
     * listed write nothing.
     */
    @Override
    public StringBuffer visit(DateDuration node) {
        Expression to = Expression.of(node.getTo()).cast(ExpressionType.Type.DATE);
        Expression from = Expression.of(node.getFrom()).cast(ExpressionType.Type.DATE);

        switch(node.getDatePart()) {
            case YEAR:
                Node toYear = DateExpressions.year(to);
                Node fromYear = DateExpressions.year(from);

                visit(new SubOperator(toYear, fromYear));
                break;
            case MONTH:
                Node yearsDiff = DateExpressions.dateDuration(node.getFrom(), node.getTo(), DateSubPart.Kind.YEAR);
                Node toMonth = DateExpressions.month(to);
                Node fromMonth = DateExpressions.month(from);
                Node monthDiff = NumberExpressions.sub(toMonth, fromMonth);
                visit(NumberExpressions.add(NumberExpressions.mul(yearsDiff, 12), monthDiff));
                break;
            case DAY:
                visit(new SubOperator(
                    to,
                    from
                ));
                break;
            case WEEK:
                Node div = new DivOperator(
                    new SubOperator(to, from),
                    7
                );
                visit(new NamedFunction("TRUNC", Arrays.asList(div)));

                break;
            case HOUR:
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

    /**
     * Integer byte sizes become digit counts: 1 gives NUMBER(3), 2 gives NUMBER(5), 3 gives
     * NUMBER(7), 8 gives NUMBER(19), and any other size gives NUMBER(10). getTypeWithOptions reads
     * these back to the same sizes. withOptions is turned off for types whose full size is written
     * here, so type options are not appended twice.
     */
    @Override
    public StringBuffer visitColumnType(Column node, boolean parameters) {
        boolean withOptions = parameters;
        switch (node.getType()) {
            case INTEGER:
                withOptions = false;
                switch (node.getColumnType().getSize()) {
                    case 1:
                        buffer.append("NUMBER(3)");
                        break;
                    case 2:
                        buffer.append("NUMBER(5)");
                        break;
                    case 3:
                        buffer.append("NUMBER(7)");
                        break;
                    case 8:
                        buffer.append("NUMBER(19)");
                        break;
                    case 4:
                    default:
                        buffer.append("NUMBER(10)");
                        break;
                }
                break;
            case STRING:
                buffer.append("VARCHAR2");
                // VARCHAR2 gets a default length of 255 only when no type options are set;
                // otherwise the options are appended below.
                if (node.getTypeOptions().isEmpty()) {
                    buffer.append("(255)");
                }
                break;
            case DATETIME:
            case TIME:
                buffer.append("TIMESTAMP");
                break;
            case UNKNOWN:
                buffer.append(node.getColumnType().getSpecificTypeName());
                withOptions = false;
                break;
            case TEXT:
                buffer.append("CLOB");
                withOptions = false;
                break;
            case BOOLEAN:
                buffer.append("NUMBER(1)");
                break;
            case FLOAT:
                withOptions = false;
                buffer.append("FLOAT");
                // Only precision 32 keeps FLOAT(32); any other precision becomes FLOAT(64).
                if (node.getColumnType().getPrecision() == 32) {
                    buffer.append("(32)");
                } else {
                    buffer.append("(64)");
                }
                break;
            default:
                buffer.append(node.getType());
        }

        // Type options are rendered separately and added in parentheses followed by a space.
        // Nothing is added when that rendering comes out empty.
        if (withOptions && !node.getTypeOptions().isEmpty()) {
            StringBuffer sb = visitTypeOptions(node.getType(), node.getTypeOptions());
            if(!sb.isEmpty()) {
                buffer.append("(");
                buffer.append(sb);
                buffer.append(") ");
            }
        }

        return buffer;
    }

    /**
     * AUTO_INCREMENT writes no keyword, but its parameters are still appended in parentheses if
     * there are any. Every other kind is written as its enum constant, followed by its parameters.
     */
    @Override
    public StringBuffer visit(Constraint node) {
        switch (node.getKind()) {
            case AUTO_INCREMENT:
                buffer.append("");
                break;
            default:
                buffer.append(node.getKind());
        }

        if(!node.getParameters().isEmpty()) {
            buffer.append("(");
            visitArrayJoin(node.getParameters(), ", ");
            buffer.append(")");
        }
        return buffer;
    }

    /**
     * A table rename needs a Table as the first altered item. A column rename needs two Columns,
     * old name then new. Every other operation casts the first item to Column and writes the
     * operation name, adding COLUMN only for DROP. The type and constraints follow for ADD and
     * MODIFY, for example ADD "age" NUMBER(10).
     */
    @Override
    public StringBuffer visit(AlterStatement node) {
        buffer.append("ALTER TABLE ");
        buffer.append(startingTableQuote).append(node.getTable().getName()).append(endingTableQuote);

        buffer.append(" ");

        if(node.getOperation() == AlterStatement.Operation.RENAME) {
            if(node.getAltered().get(0) instanceof Table) {
                buffer.append("RENAME TO ");
                buffer.append(startingTableQuote);
                buffer.append(((Table) node.getAltered().get(0)).getName());
                buffer.append(endingTableQuote);
            } else {
                buffer.append("RENAME COLUMN ");
                buffer.append(startingColumnQuote);
                buffer.append(((Column) node.getAltered().get(0)).getName());
                buffer.append(endingColumnQuote);
                buffer.append(" TO ");
                buffer.append(startingColumnQuote);
                buffer.append(((Column) node.getAltered().get(1)).getName());
                buffer.append(endingColumnQuote);
            }
        } else {
            Column column = (Column) node.getAltered().get(0);
            buffer.append(node.getOperation());
            if(node.getOperation() == AlterStatement.Operation.DROP) {
                buffer.append(" COLUMN ");
            } else {
                buffer.append(" ");
            }
            buffer.append(startingColumnQuote);
            buffer.append(column.getName());
            buffer.append(endingColumnQuote);
            buffer.append(" ");
            if(node.getOperation() == AlterStatement.Operation.ADD || node.getOperation() == AlterStatement.Operation.MODIFY) {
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

    /**
     * The table is rendered through the Table visit, so an alias on it would also be written.
     */
    @Override
    public StringBuffer visit(DropStatement node) {
        buffer.append("DROP TABLE ");
        visit(node.getTable());
        return buffer;
    }

    /**
     * Example: a column plus a literal 3 with interval DAY gives ("c" + INTERVAL '3' DAY). The
     * interval unit is written from its string form.
     */
    @Override
    public StringBuffer visit(DateAddOperator node) {
        buffer.append("(");
        if (node.getLeft() instanceof Literal) {
            // A literal date or timestamp is already written as one (TO_DATE, TO_TIMESTAMP), and a
            // literal text is cast to DATE; the right side is quoted as the interval amount when it
            // is a literal.
            visit(node.getLeft().getType() == ExpressionType.Type.STRING ? node.getLeft().cast(ExpressionType.Type.DATE) : node.getLeft());
        } else {
            visit(node.getLeft());
        }
        buffer.append(" + INTERVAL ");
        if (node.getRight() instanceof Literal) {
            buffer.append("'");
            visit(node.getRight());
            buffer.append("'");
        } else {
            visit(node.getRight());
        }
        buffer.append(" ").append(node.getInterval()).append(")");
        return buffer;
    }

    /**
     * IGNORE NULLS goes after the closing parenthesis, before the window clause appended by
     * visitValueWindow.
     */
    @Override 
    public StringBuffer visit(FirstValue node) {
        buffer.append("FIRST_VALUE(");
        visit(node.getNode());
        buffer.append(")");
        if (node.getNullsDirective() == FirstValue.NullsDirective.IGNORE) {
            buffer.append(" IGNORE NULLS");
        }
        visitValueWindow(node.getOver());
        return buffer;
    }

    /**
     * Same layout as FIRST_VALUE: IGNORE NULLS after the parenthesis, then the window.
     */
    @Override
    public StringBuffer visit(LastValue node) {
        buffer.append("LAST_VALUE(");
        visit(node.getNode());
        buffer.append(")");
        if (node.getNullsDirective() == LastValue.NullsDirective.IGNORE) {
            buffer.append(" IGNORE NULLS");
        }
        visitValueWindow(node.getOver());
        return buffer;
    }

    /**
     * INDEX and UNIQUE both become CREATE INDEX statements, and PRIMARY_KEY has its own rendering.
     */
    @Override
    public StringBuffer visit(AddConstraint node) {
        switch (node.getConstraint().getKind()){
            case INDEX:
            case UNIQUE:
                return visitAddIndexConstraint(node);
            case PRIMARY_KEY:
                return visitAddPrimaryKeyConstraint(node);
            default:
                // Only INDEX, UNIQUE and PRIMARY_KEY produce SQL; every other kind returns null
                // and appends nothing.
                return null;
        }
    }

    /**
     * Every removal, whatever the constraint kind, is handled by visitRemoveIndexOnly.
     */
    @Override
    public StringBuffer visit(RemoveConstraint node) {
        return visitRemoveIndexOnly(node);
    }

    /**
     * The index name is the constraint's first parameter, written unquoted. The index covers one
     * column only, of the form CREATE UNIQUE INDEX name ON "table" ("column"), with a trailing
     * space.
     */
    @Override
    protected StringBuffer visitAddIndexConstraint(AddConstraint node) {
        buffer.append("CREATE ");
        if (node.getConstraint().getKind() == Constraint.Kind.UNIQUE) {
            buffer.append("UNIQUE ");
        }
        buffer.append("INDEX ").append(node.getConstraint().getParameters().get(0));
        buffer.append(" ON \"").append(node.getColumn().getTable().getName());
        buffer.append("\" (\"").append(node.getColumn().getName()).append("\") ");

        return buffer;
    }
}
