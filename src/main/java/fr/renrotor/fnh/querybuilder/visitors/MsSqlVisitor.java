package fr.renrotor.fnh.querybuilder.visitors;

import fr.renrotor.fnh.querybuilder.Expressions;
import fr.renrotor.fnh.querybuilder.NumberExpressions;
import fr.renrotor.fnh.querybuilder.StringExpressions;
import fr.renrotor.fnh.querybuilder.nodes.Case;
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
import fr.renrotor.fnh.querybuilder.nodes.Length;
import fr.renrotor.fnh.querybuilder.nodes.Literal;
import fr.renrotor.fnh.querybuilder.nodes.Locate;
import fr.renrotor.fnh.querybuilder.nodes.Log;
import fr.renrotor.fnh.querybuilder.nodes.NamedFunction;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.Pow;
import fr.renrotor.fnh.querybuilder.nodes.Repeat;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.GroupConcatFunction;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.AliasOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.DateAddOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.RegexMatchOperator;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.AddConstraint;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.AlterStatement;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.CommentStatement;
import fr.renrotor.fnh.querybuilder.nodes.statements.DeleteStatement;
import fr.renrotor.fnh.querybuilder.nodes.statements.InsertStatement;
import fr.renrotor.fnh.querybuilder.nodes.statements.SelectStatement;
import fr.renrotor.fnh.querybuilder.nodes.statements.UpdateStatement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * A visitor of Node which translates it into an SQL query which follows the
 * Microsoft SQL Server correct syntax.
 *
 * The StringBuffer gets appended when a visitXXX method is called.
 */
public class MsSqlVisitor extends ToSqlVisitor {
    public MsSqlVisitor() {

        this.startingColumnQuote = "[";
        this.startingTableQuote = "[";
        this.endingColumnQuote = "]";
        this.endingTableQuote = "]";

        // SimpleDateFormat letters are mapped to .NET format tokens used by FORMAT: "E" becomes
        // the abbreviated day name "ddd" and "a" becomes the AM/PM designator "tt".
        dateMapping.put("E", "ddd"); // abbreviated day name
        dateMapping.put("a", "tt"); // am/pm
        // Default charset used by Collate when a node gives none.
        charset = "Latin1_General";
    }

    private void setTypeMapping() {
        typeMapping.put("int", ExpressionType.Type.INTEGER);
        typeMapping.put("int identity", ExpressionType.Type.INTEGER);
        typeMapping.put("varchar", ExpressionType.Type.STRING);
        typeMapping.put("char", ExpressionType.Type.STRING);
        typeMapping.put("decimal", ExpressionType.Type.DECIMAL);
        typeMapping.put("date", ExpressionType.Type.DATE);
    }

    @Override
    public ExpressionType getTypeWithOptions(String dbType, Integer columnSize, Integer decimalDigits) {
        // The type name is split on parentheses so a name like "varchar(50)" is matched on
        // "varchar"; the sizes come from the separate arguments.
        List<String> typeArray = List.of(dbType.split("\\(|\\)"));

        switch (typeArray.get(0)) {
            case "decimal":
                return ExpressionType.decimal(columnSize, decimalDigits);
            case "date":
                return ExpressionType.date();
            case "datetime":
                return ExpressionType.datetime();
            case "time":
                return ExpressionType.time();
            case "float":
                return ExpressionType.floating(32);
            case "real":
                return ExpressionType.floating(64);
            case "tinyint":
                return ExpressionType.tinyint();
            case "smallint":
                return ExpressionType.smallint();
            case "int":
                return ExpressionType.integer();
            case "bigint":
            case "bigint identity":
                return ExpressionType.bigint();
            case "varchar":
                return ExpressionType.string(columnSize);
            case "bit":
                return ExpressionType.bool();
            default:
                // Unrecognized names keep the full database type string, including any
                // parenthesised size.
                return ExpressionType.specific(dbType);
        }
    }

    /**
     * Returns a StringBuffer containing concatenated arguments separated with
     * commas contained in the given ConcatFunction.
     *
     * @param node ConcatFunction containing list of arguments.
     * @return StringBuffer containing concatenated arguments.
     *         i.e.: SELECT CONCAT(arg1, arg2, ...)
     */
    @Override
    public StringBuffer visit(ConcatFunction node) {
        // Start the function
        this.buffer.append("CONCAT(");

        // Add each arg separated by a comma
        visitArrayJoin(node.getArgs(), ", ");

        // Close the function
        this.buffer.append(")");

        return this.buffer;
    }

    /**
     * Returns a StringBuffer containing length calculated through a SQL LEN() function.
     *
     * @param node Length node to calculate.
     * @return StringBuffer containing length through SQL LEN() function calculus:
     *         i.e.: SELECT LEN(arg)
     */
    @Override
    public StringBuffer visit(Length node) {
        // Start the function
        this.buffer.append("LEN(");

        visit(node.getNode());

        // Close the function
        this.buffer.append(")");

        return this.buffer;
    }

    /**
     * Returns a StringBuffer containing a value contains in a date, example DAY, MONTH, ...
     *
     * @param node DateSubPart node that contains part (DAY, MONTH,...) and object DATE.
     * @return StringBuffer containing the datePart result.
     *         i.e.: SELECT DATEPART.
     */
    @Override
    public StringBuffer visit(DateSubPart node) {
        switch (node.getKind()) {
            case WEEKDAY:
                // MS SQL Week starts on sunday. Here, week starts on monday.
                this.buffer.append("(DATEPART(dw, ");
                visit(node.getDate());
                // DATEPART(dw) counts 1 for Sunday under the default DATEFIRST; adding 5, taking
                // modulo 7 and adding 1 shifts it so Monday gives 1 and Sunday gives 7. Example:
                // Monday is 2, (2+5)%7+1 = 1; Sunday is 1, (1+5)%7+1 = 7.
                this.buffer.append(") + 5) %  7 + 1");
                break;
            default:
                // Open the DATEPART function
                this.buffer.append("DATEPART(")
                        // Append the kind of data needed (YEAR, MONTH, ...)
                        .append(node.getKind())
                        // Append the Date Node
                        .append(", ");
                visit(node.getDate());

                // Close the function
                this.buffer.append(")");
        }

        return this.buffer;
    }

    /**
     * Returns a StringBuffer containing an SQL CHARINDEX() function expression.
     *
     * @param node Locate node.
     * @return StringBuffer containing a SQL CHARINDEX() function expression.
     * i.e.: SELECT CHARINDEX(chars, string)
     */
    @Override
    public StringBuffer visit(Locate node) {
        // Open the CHARINDEX function
        this.buffer.append("CHARINDEX(");

        // Add the chars to search
        visit(node.getArgs().get(0));
        this.buffer.append(", ");
        // Add the string in which to find the chars
        visit(node.getArgs().get(1));

        if (node.getArgs().size() > 2) {
            this.buffer.append(", ");
            visit(node.getArgs().get(2));
        }

        // Close the function
        this.buffer.append(")");

        return this.buffer;
    }

    /**
     * Returns the first argument raised to the power of the second.
     *
     * @param node Number to apply the exponent to, then power.
     * @return StringBuffer containing power expression following the syntax:
     *         POWER(number, exponent)
     */
    @Override
    public StringBuffer visit(Pow node) {
        // Open the POWER function
        this.buffer.append("POWER(");

        // Add the arguments, separated by a comma
        visitArrayJoin(node.getArgs(), ", ");

        // Close the function
        this.buffer.append(")");

        return this.buffer;
    }

    /**
     * Returns a StringBuffer containing a SQL LOG() function expression.
     *
     * @param node Log node.
     * @return StringBuffer containing a SQL LOG() function expression.
     * i.e.: SELECT LOG(number)
     */
    @Override
    public StringBuffer visit(Log node) {
        // Open the LOG function
        this.buffer.append("LOG(");

        // Add the arguments, separated by a comma
        if (node.getArgs().size() == 2) {
            visit(node.getArgs().get(0));
            this.buffer.append(", ");
            visit(node.getArgs().get(1));
        } else {
            visit(node.getArgs().get(0));
        }

        // Close the function
        this.buffer.append(")");

        return this.buffer;
    }

    /**
     * Returns a StringBuffer containing a SQL REPLICATE() function expression.
     *
     * @param node Repeat node.
     * @return StringBuffer containing a SQL REPLICATE() function expression.
     *         i.e.: SELECT REPLICATE(str, number)
     */
    @Override
    public StringBuffer visit(Repeat node) {
        // Open the REPLICATE function
        this.buffer.append("REPLICATE(");

        // Add the string to repeat and the intensity, separated by a comma
        visitArrayJoin(node.getArgs(), ", ");

        // Close the function
        this.buffer.append(")");

        return this.buffer;
    }

    /**
     * Returns a Format function by joining FORMAT function and a case.
     *
     * @param node Format node.
     * @return StringBuffer containing representation of the number node
     *          formatted.
     */
    @Override
    public StringBuffer visit(Format node) {
        // Locales are given with underscores, e.g. "fr_FR", and FORMAT expects a culture name such
        // as "fr-FR".
        String locale = node.getLocale().replace("_", "-");
        String sign = "";
        // Display the sign: "-" for a negative value, else what the "+" and " " flags give
        if (node.getFlags().contains("+")) {
            sign = "+";
        } else if (node.getFlags().contains(" ")) {
            sign = " ";
        }
        Expression negative = NumberExpressions.lt(node.getNumber(), 0);
        //Apply the formatting
        String param = String.format("N%s", node.getPrecision());
        // FORMAT receives the absolute value so the sign is placed separately, which lets zero
        // padding go between the sign and the digits.
        Expression numberAbsExpression = NumberExpressions.abs(node.getNumber());
        Node number;
        if (node.getScientific()) {
            //The actual scientific formatted number
            Expression operationExpression = NumberExpressions.div(
                                                numberAbsExpression,
                                                NumberExpressions.pow(
                                                    10,
                                                    NumberExpressions.floor(
                                                        NumberExpressions.log10(numberAbsExpression)
                                                    )
                                                )
                                            );

            Expression expExpression = NumberExpressions.floor(
                                            NumberExpressions.log10(numberAbsExpression)
                                        );
            number = new ConcatFunction(
                            Arrays.asList(
                                new NamedFunction(
                                    "FORMAT",
                                    Arrays.asList(
                                        operationExpression,
                                        param,
                                        locale
                                    )
                                ),
                                node.getFormatType(),
                                new NamedFunction(
                                    "FORMAT",
                                    Arrays.asList(
                                        expExpression,
                                        "N0",
                                        locale
                                    )
                                )
                            )
                        );
        } else {
            number = new NamedFunction("FORMAT", Arrays.asList(numberAbsExpression, param, locale));
        }
        //Formatting the width with respect of the sign
        Node repeated = Expression.of("");

        if (node.getWidth() != 0) {
            String toRepeat = " ";
            if (node.getFlags().contains("-")) {
                toRepeat = " ";
            } else if (node.getFlags().contains("0")) {
                toRepeat = "0";
            } else {
                toRepeat = " ";
            }
            // Padding length is |width| minus the formatted length and the sign length; the CASE
            // yields an empty string when that is not positive, so an over-long number is never
            // truncated.
            Expression remain = NumberExpressions
                    .sub(
                            NumberExpressions.abs(node.getWidth()),
                            NumberExpressions.add(
                                    StringExpressions.length(number),
                                    new Case().when(negative).then(1).otherwise(sign.length())));
            Node comparison = NumberExpressions.gt(remain, 0);
            Node caseTrue = Expressions.repeat(toRepeat, remain);
            repeated = new Case().when(comparison).then(caseTrue).otherwise("");
        }
        // Spaces pad before the sign by default, flag '0' pads zeros between sign and digits, and
        // flag '-' pads after the number, overriding '0'. Only one of the three slots receives the
        // padding.
        Node before = !node.getFlags().contains("0") && !node.getFlags().contains("-") ? repeated : Expression.of("");
        Node middle = node.getFlags().contains("0") && !node.getFlags().contains("-") ? repeated : Expression.of("");
        Node after = node.getFlags().contains("-") ? repeated : Expression.of("");
        Node fullNumber = new ConcatFunction(Arrays.asList(before, new Case().when(negative).then("-").otherwise(sign), middle, number, after));
        List<Object> toConcat = Arrays.asList(node.getPrefix(), fullNumber, node.getSuffix());
        ConcatFunction numberConcat = new ConcatFunction(toConcat);
        visit(numberConcat);
        return this.buffer;
    }

    /**
     * Visits a Type of Expression.
     *
     * @param type Type to visit.
     * @return Transformed type.
     */
    @Override
    public StringBuffer visit(ExpressionType.Type type) {
        switch (type) {
            case INTEGER: // int4
                this.buffer.append("INTEGER");
                break;
            case NUMBER: // decimal
                this.buffer.append("NUMERIC");
                break;
            case STRING: // str
                this.buffer.append("VARCHAR");
                break;
            case DATE:
                this.buffer.append("DATE");
                break;
            case DATETIME:
                this.buffer.append("DATETIME2");
                break;
            default:
                this.buffer.append("'[TYPE UNSUPPORTED]'");
                break;
        }

        return this.buffer;
    }

    /**
     * Visits a SelectStatement and returns the corresponding StringBuffer.
     * Enabling offset and limit require an ORDER BY clause, we inject ORDER BY 1
     * if no order by clause already exist.
     *
     * @param node SelectStatement to visit.
     * @return StringBuffer containing an SQL SELECT statement.
     *         i.e. SELECT columns FROM expression WHERE conditions GROUP BY columns
     *         OFFSET offset ROWS FETCH NEXT limit ROWS ONLY
     */
    @Override
    public StringBuffer visit(SelectStatement node) {

        // CTE names are quoted as tables and joined with ", ", with a single trailing space after
        // the last one so SELECT follows directly. The emitted order is the iteration order of the
        // CTE map.
        if (!node.getCtes().isEmpty()) {
            this.buffer.append("WITH ");

            int i = 0;
            for (Map.Entry<String, SelectStatement> cteEntry : node.getCtes().entrySet()) {
                String cteName = cteEntry.getKey();
                SelectStatement cteQuery = cteEntry.getValue();

                visit(new Table(cteName));
                this.buffer.append(" AS (");
                visit(cteQuery);
                this.buffer.append(")");

                if (i < node.getCtes().size() - 1) {
                    this.buffer.append(", ");
                } else {
                    this.buffer.append(" ");
                }

                i++;
            }
        }

        // Start the SELECT statement
        this.buffer.append("SELECT ");

        if (node.isDistinct()) {
            this.buffer.append("DISTINCT ");
        }

        // SELECT attributes list
        if (node.getSelects().isEmpty()) {
            // if there is no select specified, we fetch them all
            visit(node.getFrom().get("*"));
        } else {
            visitArrayJoin(node.getSelects(), ", ");
        }

        // FROM expression
        this.buffer.append(" FROM ");
        // An aliased FROM is treated as a derived table: the left side is wrapped in parentheses
        // and the alias is written in brackets, without AS.
        if (node.getFromNode() instanceof AliasOperator) {
            AliasOperator alias = (AliasOperator) node.getFromNode();
            this.buffer.append("(");
            visit(alias.getLeft());
            this.buffer.append(") ");
            this.buffer.append(startingTableQuote);
            this.buffer.append(alias.getRight());
            this.buffer.append(endingTableQuote);
        } else {
            visit(node.getFrom());
        }

        // JOIN expressions
        if (!node.getJoins().isEmpty()) {
            this.buffer.append(" ");
            // add each join successively, separated by a single space
            visitArrayJoin(new ArrayList<>(node.getJoins().values()), " ");
        }

        // WHERE conditions
        if (node.getWhere() != null) {
            this.buffer.append(" WHERE ");
            visit(node.getWhere());
        }

        // GROUP BY columns
        if (!node.getGroups().isEmpty()) {
            this.buffer.append(" GROUP BY ");
            visitArrayJoin(node.getGroups(), ", ");
        }

        // HAVING expression, which is WHERE for aggregation
        if (node.getHaving() != null) {
            this.buffer.append(" HAVING ");
            visit(node.getHaving());
        }

        // inject the order by 1 if limit/offset is set and no order is set
        if (!node.getOrders().isEmpty()) {
            this.buffer.append(" ORDER BY ");
            visitArrayJoin(node.getOrders(), ", ");
        } else if (node.getLimit() != null || node.getOffset() != null) {
            // SQL Server accepts OFFSET/FETCH only after an ORDER BY, so ordering by the first
            // select column is injected when paging is requested without an explicit order.
            this.buffer.append(" ORDER BY 1");
        }

        // Limit integer
        int limit = node.getLimit() == null ? 0 : node.getLimit();
        // Offset integer
        int offset = node.getOffset() == null ? 0 : node.getOffset();

        // OFFSET is emitted whenever a limit or an offset is set, because FETCH NEXT cannot appear
        // without it; a limit alone gives "OFFSET 0 ROWS FETCH NEXT n ROWS ONLY".
        if (node.getLimit() != null || node.getOffset() != null) {
            this.buffer.append(" OFFSET ");
            this.buffer.append(offset);
            this.buffer.append(" ROWS");
        }

        // LIMIT integer
        if (node.getLimit() != null) {
            this.buffer.append(" FETCH NEXT ");
            this.buffer.append(limit);
            this.buffer.append(" ROWS ONLY");
        }

        return this.buffer;
    }

    /**
     * Returns the StringBuffer with the string quoted.
     *
     * @param node The string to quote.
     * @return String quoted with single quotes.
     */
    @Override
    public StringBuffer visit(Literal node) {
        Object value = node.getValue();
        if (value instanceof String) {
            // Single quotes are doubled, which is how T-SQL escapes them inside a string literal.
            this.buffer.append("'").append(((String) value).replaceAll("'", "''")).append("'");
        } else if (value instanceof Pattern) {
            this.buffer.append("'").append(value.toString().replaceAll("'", "''")).append("'");
        } else if (value == null) {
            this.buffer.append("NULL");
        } else if (value instanceof Date) {
            // Dates are rendered with the JVM default time zone and cast to the node's type, using
            // only the day part when the type is DATE.
            String format = "yyyy-MM-dd HH:mm:ss";
            if (node.getType() == ExpressionType.Type.DATE)
                format = "yyyy-MM-dd";
            this.buffer.append("CAST(");
            this.buffer.append("'").append(new SimpleDateFormat(format).format(value)).append("'");
            this.buffer.append(" AS ");
            visit(node.getType());
            this.buffer.append(")");
            return this.buffer;
        } else if (value instanceof Boolean) {
            // SQL Server has no boolean literal, so booleans are written as BIT values 1 and 0.
            this.buffer.append((Boolean) value ? "1" : "0");
        } else {
            this.buffer.append(node.getValue().toString().replaceAll("'", "\\\\'"));
        }

        return this.buffer;
    }

    /**
     * Returns the StringBuffer containing a SQL Server string representation of the
     * date given as parameter.
     *
     * @param node FormatDate node.

     * @return String translated to a SQL Server date format.
     *         i.e.: SELECT FORMAT(date, 'dd-MM-yyyy')
     */
    @Override
    public StringBuffer visit(FormatDate node) {
        // Let's parse the format given and infer the SQL Server format equivalent
        String format = convertFormatTimeToSQL(node.getFormat(), dateMapping);

        this.buffer.append("FORMAT(");
        // Only the target zone is checked, so the source zone must also be set when a target is
        // given.
        if (node.getToTimeZone() != null) {
            // Convert the date with date AT TIME ZONE from AT TIME ZONE to
            visit(node.getDate());
            this.buffer.append(" AT TIME ZONE ");
            TimeZone timeZone = TimeZone.getTimeZone(node.getFromTimeZone());
            // Time zone ids other than "UTC" are turned into their US English display name, the
            // form AT TIME ZONE expects. The first AT TIME ZONE marks the stored value as being in
            // the source zone and the second converts it to the target zone.
            String fromTimezone = node.getFromTimeZone().equals("UTC") ? "UTC" : timeZone.getDisplayName(Locale.US);
            visit(Expression.of(fromTimezone));
            this.buffer.append(" AT TIME ZONE ");
            timeZone = TimeZone.getTimeZone(node.getToTimeZone());
            String toTimezone = node.getToTimeZone().equals("UTC") ? "UTC" : timeZone.getDisplayName(Locale.US);
            visit(Expression.of(toTimezone));
        } else {
            visit(node.getDate());
        }
        this.buffer.append(", '");
        this.buffer.append(format);
        this.buffer.append("')");

        return this.buffer;
    }

    /**
     * Returns a group concat query. (SQL Server STRING_AGG)
     *
     * @param node GroupConcatFunction containing the function for the group concat
     * @return StringBuffer containing a group concat query
     */
    @Override
    public StringBuffer visit(GroupConcatFunction node) {
        this.buffer.append("(STRING_AGG(");
        visit(node.getArgs().get(0));
        this.buffer.append(", ");
        visit(node.getSeparator());

        // WITHIN GROUP(ORDER BY) is not mandatory but without group concat string order is undefined
        this.buffer.append(") WITHIN GROUP (ORDER BY ");
        if (!node.getOrders().isEmpty()) {
            visitArrayJoin(node.getOrders(), ", ");
        } else {
            visit(node.getArgs().get(0));
        }
        this.buffer.append("))");

        return this.buffer;
    }

    /**
     * Returns a collate clause.
     *
     * @param node Collate clause.
     * @return collate expression following the syntax:
     *         expr COLLATE Latin1_General_CI_AS
     */
    @Override
    public StringBuffer visit(Collate node) {
        visit(node.getNode());

        // With collate defined, return it as is
        if (!node.getCollation().isEmpty()) {
            this.buffer.append(" COLLATE ").append(node.getCollation());
            return this.buffer;
        }

        // Any sensitivity markers already in the charset, such as CI or AS, are removed and
        // rebuilt from the node's flags. Example: "Latin1_General_CS_AS" with ci set gives
        // "Latin1_General_CI_AS".
        String charset = node.getCharset().isEmpty() ? this.charset : node.getCharset();
        String prefix = "";
        String suffix = "";
        String[] parameters = {"CI", "CS", "AI", "AS", "KS", "WS", "VSS", "BIN", "BIN2", "UTF8"};
        // Every kept part keeps its trailing underscore, so the prefix always ends in "_" before
        // the suffix is appended.
        for (String c : charset.split("_")) {
            if (!Arrays.asList(parameters).contains(c.toUpperCase())) {
                prefix += c + "_";
            }
        }

        if (node.getCi() && node.getAi()) {
            suffix = "CI_AI";
        } else if (node.getCi()) {
            suffix = "CI_AS";
        } else if (node.getAi()) {
            suffix = "CS_AI";
        } else {
            suffix = "CS_AS";
        }

        this.buffer.append(" COLLATE ").append(prefix).append(suffix);

        return this.buffer;
    }

    /**
     * Returns a matching expression.
     *
     * @param node Collate clause.
     * @return collate expression following the syntax:
     *         left COLLATE collation = right COLLATE collation
     */
    @Override
    public StringBuffer visit(CollateMatch node) {

        // Both sides receive the same collation so the comparison does not fail on a collation
        // conflict between the two operands.
        visit(StringExpressions
                .collate(node.getLeft(), node.getCi(), node.getAi())
                .eq(
                        StringExpressions.collate(node.getRight(), node.getCi(), node.getAi())));
        return this.buffer;
    }

    /**
     * Returns the value of a key of a JSON text.
     *
     * @param node JsonGet holding the JSON and the key.
     * @return StringBuffer containing JSON_VALUE(json, '$.' + key)
     */
    @Override
    public StringBuffer visit(JsonGet node) {
        visit(new NamedFunction("JSON_VALUE", Arrays.asList(new JsonNode(node.getNode()),
                new ConcatFunction(Arrays.asList("$.", node.getKey())))));
        return this.buffer;
    }

    /**
     * Returns a JSON text with one key set.
     *
     * @param node JsonSet holding the JSON, the key and the value.
     * @return StringBuffer containing JSON_MODIFY(json, '$.' + key, value)
     */
    @Override
    public StringBuffer visit(JsonSet node) {
        visit(new NamedFunction("JSON_MODIFY", Arrays.asList(new JsonNode(node.getNode()),
                new ConcatFunction(Arrays.asList("$.", node.getKey())), node.getValue())));
        return this.buffer;
    }

    /**
     * Returns a regular expression match.
     *
     * @param node RegexMatchOperator holding the string and the pattern.
     * @return StringBuffer containing REGEXP_LIKE(string, pattern)
     */
    @Override
    public StringBuffer visit(RegexMatchOperator node) {
        this.buffer.append("REGEXP_LIKE(");
        visit(node.getLeft());
        this.buffer.append(", ");
        visit(node.getRight());
        this.buffer.append(")");
        return this.buffer;
    }

    /**
     * Visits a Node which is returnable as a OUTPUT clause and returns the corresponding StringBuffer.
     *
     * @param node Node to get all returning fields.
     * @return StringBuffer containing an SQL OUTPUT clause.
     *         i.e. OUTPUT INSERTED.*
     */
    @Override
    public StringBuffer visitOutput(Node node) {
        List< Column > returning = new ArrayList<>();
        // UPDATE and INSERT return the INSERTED pseudo-table, DELETE returns DELETED. With no
        // returning columns, or for other node types, every column is returned.
        String pseudoTable = "INSERTED";
        if (node instanceof UpdateStatement) {
            returning = ((UpdateStatement) node).getReturning();
        } else if (node instanceof DeleteStatement) {
            returning = ((DeleteStatement) node).getReturning();
            pseudoTable = "DELETED";
        } else if (node instanceof InsertStatement) {
            returning = ((InsertStatement) node).getReturning();
        }

        this.buffer.append(" OUTPUT ");
        if (returning.isEmpty()) {
            this.buffer.append(pseudoTable).append(".*");
        } else {
            for (int i = 0; i < returning.size(); i++) {
                // Separators are added even when an entry is skipped, so the list stays comma
                // separated by position.
                if (returning.get(i) instanceof Column) {
                    Column column = returning.get(i);
                    this.buffer.append(pseudoTable)
                            .append(".")
                            .append(column.getName());
                }
                if (i < returning.size() - 1) {
                    this.buffer.append(", ");
                }
            }
        }

        return this.buffer;
    }

    /**
     * Returns the duration of two dates in the given DatePart unit.
     *
     * @param node DateDuration node.
     * @return StringBuffer containing the duration of two dates in the given Interval unit.
     *         i.e.: DATEDIFF(unit, from, to)
     */
    @Override
    public StringBuffer visit(DateDuration node) {
        // Open the DATEDIFF function
        this.buffer.append("DATEDIFF(")
                // Add the Interval unit
                .append(node.getDatePart())
                .append(", '")
                // From date
                .append(node.getFrom())
                .append("', '")
                // To date
                .append(node.getTo())
                // Close the function
                .append("')");

        return this.buffer;
    }

    /**
     * Returns a SQL Server column type from the given column node.
     *
     * @param node Column node to get type of.
     * @return StringBuffer containing the SQL Server column type from
     *         this column.
     *         i.e.: INT
     */
    @Override
    public StringBuffer visitColumnType(Column node, boolean parameters) {
        boolean withOptions = parameters;

        switch (node.getType()) {
            case INTEGER:
            case NUMBER:
                // The size is taken as bytes: 1 gives TINYINT, 2 or 3 gives SMALLINT, 8 gives
                // BIGINT, and any other size gives INT.
                switch (node.getColumnType().getSize()) {
                    case 1:
                        this.buffer.append("TINYINT");
                        break;
                    case 2:
                    case 3:
                        this.buffer.append("SMALLINT");
                        break;
                    case 8:
                        this.buffer.append("BIGINT");
                        break;
                    default:
                        // case 4 etc should be default
                        this.buffer.append("INT");
                        break;
                }
                // do not add options on int(1)/smallint/bigint
                withOptions = false;
                break;
            case STRING:
                this.buffer.append("VARCHAR");
                break;
            case UNKNOWN:
                this.buffer.append(node.getColumnType().getSpecificTypeName());
                // do not append options on specific types:
                withOptions = false;
                break;
            case TEXT:
                this.buffer.append("TEXT");
                // do not append size on text
                withOptions = false;
                break;
            case BOOLEAN:
                this.buffer.append("BIT");
                break;
            case FLOAT:
                // A precision of 32 maps to FLOAT and any other precision maps to REAL, mirroring
                // the reverse mapping in getTypeWithOptions.
                if (node.getColumnType().getPrecision() == 32) {
                    this.buffer.append("FLOAT");
                } else {
                    this.buffer.append("REAL");
                }
                withOptions = false;
                break;
            default:
                this.buffer.append(node.getType());
                break;
        }

        if (withOptions && !node.getTypeOptions().isEmpty()) {
            StringBuffer sb = visitTypeOptions(node.getType(), node.getTypeOptions());
            if (!sb.isEmpty()) {
                this.buffer.append("(");
                this.buffer.append(sb);
                this.buffer.append(") ");
            }
        }

        return this.buffer;
    }

    /**
     * Returns a StringBuffer containing a constraint in a SQL statement.
     *
     * @param node Constraint node to visit.
     * @return StringBuffer containing the constraint with its parameters,
     *         i.e.: IDENTITY(1,1)
     */
    @Override
    public StringBuffer visit(Constraint node) {
        switch (node.getKind()) {
            case AUTO_INCREMENT:
                // Auto increment becomes an identity that starts at 1 and steps by 1.
                this.buffer.append("IDENTITY(1,1)");
                break;
            default:
                this.buffer.append(node.getKind());
                break;
        }

        if (!node.getParameters().isEmpty()) {
            this.buffer.append("(");
            visitArrayJoin(node.getParameters(), ", ");
            this.buffer.append(")");
        }

        return this.buffer;
    }

    /**
     * Returns an ALTER TABLE statement, or a sp_rename call for renames.
     *
     * @param node AlterStatement to visit.
     * @return StringBuffer Containing a string such as:
     *         ALTER TABLE [table_name] ADD column_name INT NOT NULL
     *         or EXEC sp_rename 'table_name', 'new_name'
     */
    @Override
    public StringBuffer visit(AlterStatement node) {

        if (node.getOperation() == AlterStatement.Operation.RENAME) {
            // Table renames pass the bare old and new names to sp_rename. Column renames pass
            // "table.old" with the new name and the 'COLUMN' object type, so the altered list must
            // hold the old column and then the new one.
            if (node.getAltered().get(0) instanceof Table) {
                // Open the command line
                this.buffer.append("EXEC sp_rename '");
                // Resource name
                this.buffer.append(node.getTable().getName());
                // New name
                this.buffer.append("', '");
                this.buffer.append(((Table) node.getAltered().get(0)).getName());
                this.buffer.append("'");
            } else {
                // Open the command line
                this.buffer.append("EXEC sp_rename '");
                // Resource name
                this.buffer.append(node.getTable().getName());
                this.buffer.append(".");
                // Old column name
                this.buffer.append(((Column) node.getAltered().get(0)).getName());
                // New name
                this.buffer.append("', '");
                this.buffer.append(((Column) node.getAltered().get(1)).getName());
                this.buffer.append("', 'COLUMN'");
            }
        } else {
            // Begin the alter statement
            this.buffer.append("ALTER TABLE ");
            this.buffer.append(startingColumnQuote)
                    .append(node.getTable().getName())
                    .append(endingColumnQuote);

            this.buffer.append(" ");

            Column column = (Column) node.getAltered().get(0);
            // T-SQL changes a column with ALTER COLUMN, so MODIFY is written as ALTER. ADD takes
            // no COLUMN keyword, while the other operations do.
            if (node.getOperation() == AlterStatement.Operation.MODIFY) {
                this.buffer.append("ALTER");
            } else {
                this.buffer.append(node.getOperation());
            }

            // The column spec
            if (node.getOperation() != AlterStatement.Operation.ADD) {
                this.buffer.append(" COLUMN ");
            } else {
                this.buffer.append(" ");
            }
            this.buffer.append(column.getName());
            this.buffer.append(" ");

            // Type and constraints are written only when adding or altering a column. For other
            // operations, such as a drop, the name alone follows.
            if (node.getOperation() == AlterStatement.Operation.ADD || node.getOperation() == AlterStatement.Operation.MODIFY) {
                if (column.getType() != null) {
                    visitColumnType(column, true);
                }

                if (!column.getConstraints().isEmpty()) {
                    this.buffer.append(" ");
                    visitArrayJoin(column.getConstraints(), " ");
                }
            }
        }

        return this.buffer;
    }

    /**
     * Returns the StringBuffer containing a SQL Server representation of a
     * Comment statement, stored as an 'MS_Description' extended property
     * on a table or a column.
     *
     * @param node CommentStatement to visit.
     * @return String translated to
     *         EXEC sp_addextendedproperty 'MS_Description', 'comment', 'SCHEMA', 'dbo',
     *         'TABLE', 'table_name', 'COLUMN', 'column_name'
     */
    @Override
    public StringBuffer visit(CommentStatement node) {
        // Open the sp_addextendedproperty call
        this.buffer.append("EXEC sp_addextendedproperty 'MS_Description', '");
        // Set the comment
        this.buffer.append(String.valueOf(node.getComment()).replace("'", "''"));

        if (node.getCommented() instanceof Column) {
            // Set table name
            this.buffer.append("', 'SCHEMA', 'dbo', 'TABLE', '");
            this.buffer.append(((Column) node.getCommented()).getTable().getName());
            // Set column name
            this.buffer.append("', 'COLUMN', '");
            this.buffer.append(((Column) node.getCommented()).getName());
        } else if (node.getCommented() instanceof Table) {
            this.buffer.append("', 'SCHEMA', 'dbo', 'TABLE', '");
            this.buffer.append(((Table) node.getCommented()).getName());
        }

        this.buffer.append("'");
        return this.buffer;
    }

    /**
     * Returns a string representation of an SQL addition of an interval to a date.
     *
     * @param node DateAddOperator to evaluate.
     * @return StringBuffer containing an SQL date add query.
     *         i.e.: SQL: DATEADD(interval, interval_count, target_date)
     */
    @Override
    public StringBuffer visit(DateAddOperator node) {

        // The interval amount (right) comes before the date (left), as DATEADD expects.
        this.buffer.append("DATEADD(").append(node.getInterval()).append(", ");
        visit(node.getRight());
        this.buffer.append(", ");
        visit(node.getLeft());
        this.buffer.append(")");

        return this.buffer;
    }

    /**
     * Visits and returns an AddConstraint or AddIndex node to visit.
     *
     * @param node AddConstraint to visit.
     * @return an SQL query string for index, unique and primary key constraints, null otherwise.
     */
    @Override
    public StringBuffer visit(AddConstraint node) {
        // Only index, unique and primary key constraints produce SQL here; any other kind returns
        // null rather than a buffer, so callers must check for it.
        switch (node.getConstraint().getKind()) {
            case INDEX:
            case UNIQUE:
                return visitAddIndexConstraint(node);
            case PRIMARY_KEY:
                return visitAddPrimaryKeyConstraint(node);
            default:
                return null;
        }
    }
}
