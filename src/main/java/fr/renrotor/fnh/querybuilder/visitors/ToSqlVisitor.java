/*
 * Renders a query-builder node tree as SQL text by appending to the visitor's inherited buffer.
 * Each visit method writes its own keywords and then visits its child nodes, which append their
 * fragments in place, so the output order is the call order. Binary operators share visitInfix,
 * which adds parentheses based on node precedence, and lists of nodes go through visitArrayJoin
 * with a given separator. JSON nodes and JSON aggregates are never written directly. They are
 * rewritten into concatenation, CASE and group-concat expressions, and those are then visited.
 * Identifier delimiters are protected fields and clauses pass through overridable methods, so a
 * subclass can change the dialect by overriding members.
 */
package fr.renrotor.fnh.querybuilder.visitors;

import fr.renrotor.fnh.querybuilder.DateExpressions;
import fr.renrotor.fnh.querybuilder.Expressions;
import fr.renrotor.fnh.querybuilder.NumberExpressions;
import fr.renrotor.fnh.querybuilder.StringExpressions;
import fr.renrotor.fnh.querybuilder.nodes.Abs;
import fr.renrotor.fnh.querybuilder.nodes.AscOrder;
import fr.renrotor.fnh.querybuilder.nodes.Case;
import fr.renrotor.fnh.querybuilder.nodes.Cast;
import fr.renrotor.fnh.querybuilder.nodes.Coalesce;
import fr.renrotor.fnh.querybuilder.nodes.Collate;
import fr.renrotor.fnh.querybuilder.nodes.CollateMatch;
import fr.renrotor.fnh.querybuilder.nodes.Column;
import fr.renrotor.fnh.querybuilder.nodes.ConcatFunction;
import fr.renrotor.fnh.querybuilder.nodes.Constraint;
import fr.renrotor.fnh.querybuilder.nodes.DateDuration;
import fr.renrotor.fnh.querybuilder.nodes.DateSubPart;
import fr.renrotor.fnh.querybuilder.nodes.DescOrder;
import fr.renrotor.fnh.querybuilder.nodes.Exists;
import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionList;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType.Type;
import fr.renrotor.fnh.querybuilder.nodes.FirstValue;
import fr.renrotor.fnh.querybuilder.nodes.Floor;
import fr.renrotor.fnh.querybuilder.nodes.Format;
import fr.renrotor.fnh.querybuilder.nodes.FormatDate;
import fr.renrotor.fnh.querybuilder.nodes.Greatest;
import fr.renrotor.fnh.querybuilder.nodes.JoinClause;
import fr.renrotor.fnh.querybuilder.nodes.JsonGet;
import fr.renrotor.fnh.querybuilder.nodes.JsonGroup;
import fr.renrotor.fnh.querybuilder.nodes.JsonNode;
import fr.renrotor.fnh.querybuilder.nodes.JsonSet;
import fr.renrotor.fnh.querybuilder.nodes.LastValue;
import fr.renrotor.fnh.querybuilder.nodes.Least;
import fr.renrotor.fnh.querybuilder.nodes.Length;
import fr.renrotor.fnh.querybuilder.nodes.Literal;
import fr.renrotor.fnh.querybuilder.nodes.Locate;
import fr.renrotor.fnh.querybuilder.nodes.Log;
import fr.renrotor.fnh.querybuilder.nodes.Lower;
import fr.renrotor.fnh.querybuilder.nodes.NamedFunction;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.OverClause;
import fr.renrotor.fnh.querybuilder.nodes.Pow;
import fr.renrotor.fnh.querybuilder.nodes.RegexInstrFunction;
import fr.renrotor.fnh.querybuilder.nodes.RegexReplaceFunction;
import fr.renrotor.fnh.querybuilder.nodes.RegexSubStrFunction;
import fr.renrotor.fnh.querybuilder.nodes.Repeat;
import fr.renrotor.fnh.querybuilder.nodes.Replace;
import fr.renrotor.fnh.querybuilder.nodes.SqlTemplate;
import fr.renrotor.fnh.querybuilder.nodes.Substring;
import fr.renrotor.fnh.querybuilder.nodes.Table;
import fr.renrotor.fnh.querybuilder.nodes.Trim;
import fr.renrotor.fnh.querybuilder.nodes.Union;
import fr.renrotor.fnh.querybuilder.nodes.Upper;
import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.AverageFunction;
import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.CountFunction;
import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.GroupConcatFunction;
import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.MaximumFunction;
import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.MinimumFunction;
import fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions.SumFunction;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.AddOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.AliasOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.AndOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.BinaryOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.DateAddOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.DivOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.EqualityOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.GreaterOrEqualOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.GreaterThanOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.InOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.LesserOrEqualOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.LesserThanOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.MatchOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.MulOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.NotEqualityOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.NotInOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.NotMatchOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.OrOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.RegexMatchOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.SubOperator;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.AddConstraint;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.AlterStatement;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.CommentStatement;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.CreateStatement;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.DropStatement;
import fr.renrotor.fnh.querybuilder.nodes.ddlstatements.RemoveConstraint;
import fr.renrotor.fnh.querybuilder.nodes.statements.DeleteStatement;
import fr.renrotor.fnh.querybuilder.nodes.statements.InsertStatement;
import fr.renrotor.fnh.querybuilder.nodes.statements.Query;
import fr.renrotor.fnh.querybuilder.nodes.statements.SelectStatement;
import fr.renrotor.fnh.querybuilder.nodes.statements.UpdateStatement;
import fr.renrotor.fnh.querybuilder.nodes.unaryoperators.Grouping;
import fr.renrotor.fnh.querybuilder.nodes.unaryoperators.IsNotNullOperator;
import fr.renrotor.fnh.querybuilder.nodes.unaryoperators.IsNullOperator;
import fr.renrotor.fnh.querybuilder.nodes.unaryoperators.NotOperator;
import fr.renrotor.stringscanner.StringScanner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ToSqlVisitor extends Visitor {

    /**
     * Opening and closing delimiters for column and table identifiers, backticks by default.
     * Tables and columns each have their own pair, so a subclass can set different delimiters for
     * either one. Every method below that quotes an identifier reads these fields instead of a
     * hard-coded character.
     */
    protected String startingColumnQuote = "`";
    protected String endingColumnQuote = "`";
    protected String startingTableQuote = "`";
    protected String endingTableQuote = "`";

    protected HashMap<String, ExpressionType.Type> typeMapping = new HashMap<>();
    protected String charset;

    public ToSqlVisitor() {
    }

    /**
     * Builds the type only from the database type name, through ExpressionType.specific. The size
     * and decimal-digit arguments do not reach the result here.
     */
    public ExpressionType getTypeWithOptions(String dbType, Integer columnSize, Integer decimalDigits) {
        return ExpressionType.specific(dbType);
    }

    /**
     * Prépare une expression en tant que valeur en chaine de charactère JSON
     * @param value Expression à traduire
     * @return La nouvelle expression
     */
    private Expression jsonValue(Object value) {

        // A nested List or Map becomes its own JsonNode, so visiting the outer structure recurses
        // into arrays and objects at any depth.
        if (value instanceof List || value instanceof Map) {
            return new JsonNode(value);
        }
        Expression e = Expression.of(value);
        // A value with no known type is handled like a string, so it is quoted and escaped rather
        // than emitted bare.
        Type t = e.getType() != null ? e.getType() : Type.STRING;
        switch (t) {
            case STRING:
            case TEXT:
                // A Java null is turned into the text null, the JSON null token, with no
                // surrounding quotes.
                if (value == null) return Expression.of("null");
                // Builds a concatenation of an opening double quote, the value after a chain of
                // nested replace expressions, and a closing double quote. Each replace step swaps
                // one character sequence for its escaped form, so the text can sit inside a JSON
                // string.
                Expression c = new ConcatFunction(Arrays.asList(
                        "\"",
                        StringExpressions.replace(
                                StringExpressions.replace(StringExpressions.replace(StringExpressions.replace(StringExpressions.replace(StringExpressions.replace(StringExpressions.replace(StringExpressions.replace(
                                e,"\\\\","\\\\\\\\"),"\\\"","\\\\\""),"\"","\\\""),"\\b","\\\\b"),"\\f","\\\\f"),"\\n","\\\\n"),"\\r","\\\\r"),"\\t","\\\\t"),
                        "\""
                ));
                // A plain Java String cannot be SQL NULL, so it needs no null guard. Any other
                // string-typed expression, such as a column, is wrapped in a CASE so that a NULL
                // row value yields the token null instead of a NULL for the whole concatenation.
                if (value instanceof String) return c;
                return new Case().when(e.eq(null)).then("null").otherwise(c);
            // Dates and timestamps are formatted, then quoted. The coalesce to null makes a NULL
            // date produce the JSON token null. The DATE case writes year-month-day only, and the
            // DATETIME case adds hours, minutes and seconds.
            case DATE:
                return new ConcatFunction(Arrays.asList(
                        "\"",
                        DateExpressions.formatDate(e,"%Y-%m-%d"),
                        "\""
                )).coalesce("null");
            case DATETIME:
                return new ConcatFunction(Arrays.asList(
                        "\"",
                        DateExpressions.formatDate(e,"%Y-%m-%d %H:%M:%S"),
                        "\""
                )).coalesce("null");
            // Other types, such as numbers, are emitted without quotes, which matches JSON number
            // syntax.
            default:
                return e;
        }
    }

    /**
     * Visite d'un noeud de JSON
     * @param node Noeud à visiter
     * @return StringBuffer
     */
    @Override
    public StringBuffer visit(JsonNode node) {
        // A list becomes "[", each element's jsonValue separated by ",", then "]". All of these
        // pieces form one ConcatFunction. For example, a list holding 1 and a string column
        // becomes the concatenation of "[", 1, ",", the quoted and escaped column, and "]". An
        // empty list gives just "[" and "]".
        if (node.getNode() instanceof List) {
            List<Object> concatList = new ArrayList<>();
            concatList.add("[");
            int cpt = 0;
            for (Object e : ((List<Object>) node.getNode())) {
                if (cpt > 0) concatList.add(",");
                concatList.add(jsonValue(e));
                cpt++;
            }
            concatList.add("]");
            visit(new ConcatFunction(concatList));
        }
        else if (node.getNode() instanceof Map) {
            List<Object> concatList = new ArrayList<>();
            concatList.add("{");
            int cpt = 0;
            // Each map key is cast to a string and then passed through jsonValue, so even a
            // numeric key is written as a quoted JSON string. The key is followed by ":" and the
            // value's JSON form. The entries appear in the map's own iteration order.
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) node.getNode()).entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                if (cpt > 0) concatList.add(",");
                concatList.add(jsonValue(Expression.of(key).cast(Type.STRING)));
                concatList.add(":");
                concatList.add(jsonValue(value));
                cpt++;
            }
            concatList.add("}");
            visit(new ConcatFunction(concatList));
        }
        else if (node.getNode() instanceof Expression) visit((Expression) node.getNode());
        else visit(jsonValue(node.getNode()));

        return buffer;
    }

    /**
     * Reads the key of the JSON text that the node renders as a JsonNode, so a column of JSON
     * text and a json() template both work. The key is the last step of the path $.key, joined
     * to it by the dialect's concatenation.
     */
    @Override
    public StringBuffer visit(JsonGet node) {
        visit(new NamedFunction("JSON_EXTRACT", Arrays.asList(new JsonNode(node.getNode()),
                new ConcatFunction(Arrays.asList("$.", node.getKey())))));
        return buffer;
    }

    /**
     * Sets the key of the JSON text, read as in visit(JsonGet), and gives the new JSON text.
     */
    @Override
    public StringBuffer visit(JsonSet node) {
        visit(new NamedFunction("JSON_SET", Arrays.asList(new JsonNode(node.getNode()),
                new ConcatFunction(Arrays.asList("$.", node.getKey())), node.getValue())));
        return buffer;
    }

    @Override
    public StringBuffer visit(JsonGroup node) {
        // In array mode, the rows' values are group-concatenated with "," in the node's order and
        // wrapped in brackets, so three rows yield the text [v1,v2,v3].
        if (node.asArray()) {
            visit(new ConcatFunction(Arrays.asList("[",Expressions.groupConcat(node.getNode(),",",new ArrayList<>(),node.getOrders()),"]")));
        } else {
            // Object mode needs a Map template. Any other shape throws at once, before anything is
            // appended to the buffer.
            if (!(node.getNode().getNode() instanceof Map)) throw new RuntimeException("Not Supported");
            List<Object> concatList = new ArrayList<>();
            concatList.add("{");
            int cpt = 0;
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) node.getNode().getNode()).entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                if (cpt > 0) concatList.add(",");
                // For each map entry, the fragment key:value is aggregated across rows by its own
                // group concat with "," separators and the node's ordering. The per-entry
                // aggregates are then joined with "," inside braces.
                concatList.add(
                        Expressions.groupConcat(
                                new ConcatFunction(Arrays.asList(
                                        jsonValue(Expression.of(key).cast(Type.STRING)),
                                        ":",
                                        jsonValue(value))),
                        ",", new ArrayList<>(), node.getOrders()
                        )
                );
                cpt++;
            }
            concatList.add("}");
            visit(new ConcatFunction(concatList));
        }
        return buffer;
    }

    @Override
    public StringBuffer visit(SqlTemplate node) {
        // Each argument is rendered to text first through visitIsolate, so the placeholders below
        // can insert finished SQL and the order of arguments in the template does not matter.
        List<String> visitedArgs = node.getArgs().stream().map(e -> (visitIsolate(e).toString())).collect(Collectors.toList());
        StringScanner scanner = new StringScanner(node.getTemplate());
        // The template is scanned left to right. A placeholder of the form percent, brace, digits,
        // brace inserts the argument at that zero-based index, a doubled percent sign writes one
        // percent sign, and any run of other characters, or a lone percent sign with the run that
        // follows it, is copied unchanged. For example, the template "%{1} = %{0} %% x" with
        // arguments a and b gives "b = a % x". An index past the end of the argument list throws.
        while (!scanner.isEos()) {
            if (scanner.scan("%\\{([0-9]+)\\}") != null) {
                buffer.append(visitedArgs.get(Integer.valueOf(scanner.captures().get(0))));
            } else if (scanner.scan("(%%)") != null) {
                buffer.append("%");
            } else {
                scanner.scan("(%?[^%]*)");
                buffer.append(scanner.matched());
            }
        }
        return buffer;
    }

    @Override
    public StringBuffer visit(DateAddOperator node) {
        buffer.append("DATE_ADD(");
        visit(node.getLeft());
        buffer.append(", ");
        visit(node.getRight());
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Literal node) {
        Object value = node.getValue();
        if (value instanceof String) {
            // Single quotes inside a string are doubled, so O'Brien is written as 'O''Brien'.
            buffer.append("'").append(((String) value).replaceAll("'","''")).append("'");
        } else if (value instanceof Pattern) {
            // A regex Pattern is written through its toString in single quotes, with each single
            // quote doubled as in a string.
            buffer.append("'").append(value.toString().replaceAll("'","''")).append("'");
        } else if (value == null) {
            buffer.append("NULL");
        } else if (value instanceof Date) {
            // Dates are formatted with SimpleDateFormat in the JVM default time zone. A literal
            // typed DATE drops the time part, and every other Date gets the full timestamp.
            String format = "yyyy-MM-dd HH:mm:ss";
            if (node.getType() == Type.DATE) format = "yyyy-MM-dd";
            buffer.append("'").append(
                    new SimpleDateFormat(format).format(value))
                    .append("'");
        } else buffer.append(value.toString().replaceAll("'","''"));
        return buffer;
    }

    @Override
    public StringBuffer visit(SelectStatement node) {
        // Common table expressions come first. A ", " separates them and one space follows the
        // last, so the names a and b give WITH `a` AS (...), `b` AS (...) SELECT.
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
        if (node.isDistinct()) buffer.append("DISTINCT ");
        // With no explicit select list, the star column of the FROM table is written, for example
        // `t`.*.
        if (node.getSelects().isEmpty()) visit(node.getFrom().get("*"));
        else visitArrayJoin(node.getSelects(),", ");
        buffer.append(" FROM ");
        // An aliased FROM source is treated as a derived table: the left side goes in parentheses
        // and the alias follows in table quotes, with no AS keyword.
        if (node.getFromNode() instanceof AliasOperator) {
            AliasOperator alias = (AliasOperator) node.getFromNode();
            buffer.append("(");
            visit(alias.getLeft());
            buffer.append(") ");
            buffer.append(startingTableQuote);
            buffer.append(alias.getRight());
            buffer.append(endingTableQuote);
        }
        else visit(node.getFrom());
        // The clauses are written in the fixed SQL order JOIN, WHERE, GROUP BY, HAVING, ORDER BY,
        // LIMIT, OFFSET, and each one only when it is present. Each clause starts with a space so
        // it attaches to the text before it. Limit and offset are appended as raw values.
        if (!node.getJoins().isEmpty()) {
            buffer.append(" ");
            visitArrayJoin(new ArrayList<>(node.getJoins().values()), " ");
        }
        if (node.getWhere() != null) {
            buffer.append(" WHERE ");
            visit(node.getWhere());
        }
        if (!node.getGroups().isEmpty()) {
            buffer.append(" GROUP BY ");
            visitArrayJoin(node.getGroups(),", ");
        }
        if (node.getHaving() != null) {
            buffer.append(" HAVING ");
            visit(node.getHaving());
        }
        if (!node.getOrders().isEmpty()) {
            buffer.append(" ORDER BY ");
            visitArrayJoin(node.getOrders(),", ");
        }
        if (node.getLimit() != null) {
            buffer.append(" LIMIT ").append(node.getLimit());
        }
        if (node.getOffset() != null) {
            buffer.append(" OFFSET ").append(node.getOffset());
        }
        return buffer;
    }

    @Override
    public StringBuffer visit(JoinClause node) {
        // Any join kind other than LEFT, RIGHT, FULL or CROSS falls through to INNER JOIN.
        switch (node.getKind()) {
            case LEFT:
                buffer.append("LEFT JOIN ");
                break;
            case RIGHT:
                buffer.append("RIGHT JOIN ");
                break;
            case FULL:
                buffer.append("FULL JOIN ");
                break;
            case CROSS:
                buffer.append("CROSS JOIN ");
                break;
            default:
                buffer.append("INNER JOIN ");
                break;
        }
        visit(node.getTable());
        // The ON clause is written only when a predicate exists, which lets a join with no
        // predicate, such as a cross join, render without one.
        if (node.getPredicate() != null) {
            buffer.append(" ON ");
            visit(node.getPredicate());
        }
        return buffer;
    }

    @Override
    public StringBuffer visit(Table node) {
        // The table name is always quoted. An alias adds AS and the quoted alias, for example
        // `orders` AS `o`.
        if (node.getAlias() == null) {
            buffer.append(startingTableQuote).append(node.getName()).append(endingTableQuote);
        } else {
            buffer.append(startingTableQuote).append(node.getName()).append(endingTableQuote);
            buffer.append(" AS ").append(startingTableQuote).append(node.getAlias()).append(endingTableQuote);
        }
        return buffer;
    }

    @Override
    public StringBuffer visit(Column node) {
        // The qualifier is the table alias when one is set and the table name otherwise, so a
        // column of `orders` AS `o` is written `o`.`id` and matches the alias used in FROM.
        if (node.getTable().getAlias() == null) {
            buffer.append(startingTableQuote).append(node.getTable().getName()).append(endingTableQuote);
        } else {
            buffer.append(startingTableQuote).append(node.getTable().getAlias()).append(endingTableQuote);
        }
        buffer.append(".");
        // The star is never quoted, since a quoted star would name a column literally called *.
        if (node.getName().equals("*")) {
            buffer.append("*");
        }
        else {
            buffer.append(startingColumnQuote).append(node.getName()).append(endingColumnQuote);
        }
        return buffer;
    }

    @Override
    public StringBuffer visitColumnType(Column node, boolean parameters) {
        boolean withOptions = parameters;
        // Generic STRING and NUMBER map to VARCHAR and INTEGER. Any other known type is written as
        // its enum name. UNKNOWN writes the column's database-specific type name as given and
        // turns off size options, because that name is taken to be complete.
        switch (node.getType()) {
            case STRING:
                buffer.append("VARCHAR");
                break;
            case UNKNOWN:
                buffer.append(node.getColumnType().getSpecificTypeName());
                withOptions = false;
                break;
            case NUMBER:
                buffer.append("INTEGER");
                break;
            default:
                buffer.append(node.getType());
                break;
        }
        // Options are added only when the caller asks for them and the column has some. If
        // visitTypeOptions returns nothing for the type, no parentheses are written. Note the
        // trailing space after ")", for example VARCHAR(255) followed by a space.
        if (withOptions && !node.getTypeOptions().isEmpty()) {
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
    public StringBuffer visitTypeOptions(Type type, Map<ExpressionType.TypeOption, Object> options) {
        StringBuffer sb = new StringBuffer();
        // Text and integer types take only a size, and a STRING with no size defaults to 255.
        // DECIMAL always gets precision and scale, defaulting to 10 and 2, so a precision of 12
        // with no scale gives "12, 2". FLOAT takes a precision that defaults to 64. Any other type
        // returns an empty buffer.
        if (type == Type.STRING || type == Type.TEXT || type == Type.INTEGER || type == Type.NUMBER) {
            if (
                    options.containsKey(ExpressionType.TypeOption.SIZE) &&
                            options.get(ExpressionType.TypeOption.SIZE) != null
            ) {
                sb.append(options.get(ExpressionType.TypeOption.SIZE));
            } else if (type == Type.STRING) {
                sb.append(255);
            }
        } else if (type == Type.DECIMAL) {
            if (
                    options.containsKey(ExpressionType.TypeOption.PRECISION) &&
                            options.get(ExpressionType.TypeOption.PRECISION) != null
            ) {
                sb.append(options.get(ExpressionType.TypeOption.PRECISION));
            } else {
                sb.append(10);
            }
            sb.append(", ");
            if (
                    options.containsKey(ExpressionType.TypeOption.SCALE) &&
                            options.get(ExpressionType.TypeOption.SCALE) != null
            ) {
                sb.append(options.get(ExpressionType.TypeOption.SCALE));
            } else {
                sb.append(2);
            }
        } else if (type == Type.FLOAT) {
            if (
                    options.containsKey(ExpressionType.TypeOption.PRECISION) &&
                            options.get(ExpressionType.TypeOption.PRECISION) != null
            ) {
                sb.append(options.get(ExpressionType.TypeOption.PRECISION));
            } else {
                sb.append(64);
            }
        }
        return sb;
    }

    @Override
    public StringBuffer visit(CommentStatement node) {
        buffer.append("COMMENT ON ");
        // The keyword depends on the kind of target: COLUMN for a Column, TABLE for a Table. Any
        // other node is written with no keyword after COMMENT ON.
        if (node.getCommented() instanceof Column) buffer.append("COLUMN ");
        else if (node.getCommented() instanceof Table) buffer.append("TABLE ");
        visit(node.getCommented());
        // Quotes are doubled so the comment stays inside its string literal
        buffer.append(" IS '").append(String.valueOf(node.getComment()).replace("'", "''")).append("'");
        return buffer;
    }

    @Override
    public StringBuffer visit(AddConstraint node) {
        return buffer;
    }

    /**
     * Writes CREATE [UNIQUE] INDEX. The first constraint parameter supplies the index name, and
     * the column's table and name follow unquoted, for example CREATE UNIQUE INDEX idx ON t (c).
     */
    protected StringBuffer visitAddIndexConstraint(AddConstraint node) {
        buffer.append("CREATE ");
        if (node.getConstraint().getKind() == Constraint.Kind.UNIQUE) buffer.append("UNIQUE ");
        buffer.append("INDEX ").append(node.getConstraint().getParameters().get(0));
        buffer.append(" ON ").append(node.getColumn().getTable().getName());
        buffer.append(" (").append(node.getColumn().getName()).append(") ");
        return buffer;
    }

    /**
     * Writes ALTER TABLE t ADD PRIMARY KEY (c), with the column in this dialect's quotes.
     */
    protected StringBuffer visitAddPrimaryKeyConstraint(AddConstraint node) {
        buffer.append("ALTER TABLE ");
        visit(node.getColumn().getTable());
        buffer.append(" ADD PRIMARY KEY (").append(startingColumnQuote).append(node.getColumn().getName())
                .append(endingColumnQuote).append(")");
        return buffer;
    }

    /**
     * Drops what visitAddIndexConstraint creates, for example DROP INDEX idx ON t; other kinds
     * append nothing, as visit(AddConstraint) does.
     */
    @Override
    public StringBuffer visit(RemoveConstraint node) {
        Constraint.Kind kind = node.getConstraint().getKind();
        if (kind == Constraint.Kind.INDEX || kind == Constraint.Kind.UNIQUE) {
            visitRemoveIndexConstraint(node);
            buffer.append(" ON ").append(node.getColumn().getTable().getName());
        }
        return buffer;
    }

    /**
     * Writes DROP INDEX with the index name that the first constraint parameter gives, as in
     * visitAddIndexConstraint.
     */
    protected StringBuffer visitRemoveIndexConstraint(RemoveConstraint node) {
        buffer.append("DROP INDEX ").append(node.getConstraint().getParameters().get(0));
        return buffer;
    }

    /**
     * The visit(RemoveConstraint) of the dialects whose index names need no table (PostgreSQL,
     * Oracle, SQLite): DROP INDEX for an index or unique constraint; any other kind appends
     * nothing and gives null, as their visit(AddConstraint) does.
     */
    protected StringBuffer visitRemoveIndexOnly(RemoveConstraint node) {
        Constraint.Kind kind = node.getConstraint().getKind();
        return kind == Constraint.Kind.INDEX || kind == Constraint.Kind.UNIQUE ? visitRemoveIndexConstraint(node) : null;
    }

    @Override
    public StringBuffer visit(Constraint node) {
        // Writes the constraint kind's enum name, followed by its parameters in parentheses only
        // when there are any.
        buffer.append(node.getKind());
        if (!node.getParameters().isEmpty()) {
            buffer.append("(");
            visitArrayJoin(node.getParameters(),", ");
            buffer.append(")");
        }
        return buffer;
    }

    @Override
    public StringBuffer visit(AliasOperator node) {
        // The left side is put in parentheses when its precedence is at or below the alias
        // operator's, so a compound expression stays one unit before AS.
        if (node.getLeft().precedence() <= node.precedence()) {
            buffer.append("(");
            visit(node.getLeft());
            buffer.append(")");
        }
        else visit(node.getLeft());
        buffer.append(" AS ");
        // The alias is written only when the right side is a Literal, and its raw value goes
        // between column quotes. Any other right-hand node leaves the text ending in " AS ".
        if (node.getRight() instanceof Literal)
            buffer.append(startingColumnQuote).append(((Literal)node.getRight()).getValue()).append(endingColumnQuote);
        return buffer;
    }

    /**
     * Writes left, operator, right, with single spaces around the operator. A child is put in
     * parentheses when its precedence is at or below this node's. Equal precedence also gets
     * parentheses, which keeps the tree's grouping: the subtraction of b minus c from a is written
     * a - (b - c), not a - b - c. A left child of equal precedence is also wrapped, for example (a
     * - b) - c.
     */
    private StringBuffer visitInfix(BinaryOperator node, String operator) {
        if (node.getLeft().precedence() <= node.precedence()) {
            buffer.append("(");
            visit(node.getLeft());
            buffer.append(")");
        }
        else visit(node.getLeft());
        buffer.append(" ").append(operator).append(" ");
        if (node.getRight().precedence() <= node.precedence()) {
            buffer.append("(");
            visit(node.getRight());
            buffer.append(")");
        }
        else visit(node.getRight());
        return buffer;
    }

    @Override
    public StringBuffer visit(EqualityOperator node) {
        return visitInfix(node, "=");
    }

    @Override
    public StringBuffer visit(NotEqualityOperator node) {
        return visitInfix(node, "!=");
    }

    @Override
    public StringBuffer visit(RegexMatchOperator node) {
        return buffer;
    }

    @Override
    public StringBuffer visit(RegexReplaceFunction node) {
        buffer.append("REGEXP_REPLACE(");
        // The first three arguments, source, pattern and replacement, are always written with a
        // trailing comma. Position and occurrence follow, defaulting to 1 and 0. Optional fourth
        // and fifth arguments must be integer Literals.
        for (int i = 0; i < 3; i++) {
            visit(node.getArgs().get(i));
            buffer.append(", ");
        }
        int start = 1;
        if (node.getArgs().size() >= 4) start = (int) ((Literal) node.getArgs().get(3)).getValue();
        int matchOccurance = 0;
        if (node.getArgs().size() >= 5) matchOccurance = (int)((Literal)node.getArgs().get(4)).getValue();
        int flag = 0;
        // A sixth argument gives explicit integer flags. Otherwise the flags come from the pattern
        // argument when it is a Literal of REGEX type; any other pattern, a column say, gives none.
        if (node.getArgs().size() == 6) {
            flag = ((Integer) ((Literal)node.getArgs().get(5)).getValue());
        }
        else if (node.getArgs().get(1) instanceof Literal && node.getArgs().get(1).getType() == ExpressionType.Type.REGEX) {
            flag = ((Pattern) ((Literal)node.getArgs().get(1)).getValue()).flags();
        }
        buffer.append(start).append(", ").append(matchOccurance);
        StringBuilder flagBuilder = new StringBuilder();
        // Pattern flag bits become SQL match-type letters: case-insensitive becomes i, multiline
        // m, dotall n, unicode case c, comments x. A pattern compiled with CASE_INSENSITIVE and
        // MULTILINE therefore adds the argument 'im'. When no flags are set, the argument is left
        // out.
        if (flag != 0) {
            buffer.append(", ");
            if ((flag & Pattern.CASE_INSENSITIVE) != 0) flagBuilder.append("i");
            if ((flag & Pattern.MULTILINE) != 0) flagBuilder.append("m");
            if ((flag & Pattern.DOTALL) != 0) flagBuilder.append("n");
            if ((flag & Pattern.UNICODE_CASE) != 0) flagBuilder.append("c");
            if ((flag & Pattern.COMMENTS) != 0) flagBuilder.append("x");
            visit(Expression.of(flagBuilder.toString()));
        }
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(RegexSubStrFunction node) {
        buffer.append("REGEXP_SUBSTR(");
        // The layout matches REGEXP_REPLACE but with only source and pattern up front. The
        // occurrence defaults to 1 here, so with no extra arguments the output is
        // REGEXP_SUBSTR(src, pat, 1, 1).
        for (int i = 0; i < 2; i++) {
            visit(node.getArgs().get(i));
            buffer.append(", ");
        }
        int start = 1;
        if (node.getArgs().size() >= 3) start = (int) ((Literal) node.getArgs().get(2)).getValue();
        int matchOccurance = 1;
        if (node.getArgs().size() >= 4) matchOccurance = (int)((Literal)node.getArgs().get(3)).getValue();
        int flag = 0;
        if (node.getArgs().size() == 5) {
            flag = ((Integer) ((Literal)node.getArgs().get(4)).getValue());
        }
        else if (node.getArgs().get(1) instanceof Literal && node.getArgs().get(1).getType() == ExpressionType.Type.REGEX) {
            flag = ((Pattern) ((Literal)node.getArgs().get(1)).getValue()).flags();
        }
        buffer.append(start).append(", ").append(matchOccurance);
        StringBuilder flagBuilder = new StringBuilder();
        if (flag != 0) {
            buffer.append(", ");
            if ((flag & Pattern.CASE_INSENSITIVE) != 0) flagBuilder.append("i");
            if ((flag & Pattern.MULTILINE) != 0) flagBuilder.append("m");
            if ((flag & Pattern.DOTALL) != 0) flagBuilder.append("n");
            if ((flag & Pattern.UNICODE_CASE) != 0) flagBuilder.append("c");
            if ((flag & Pattern.COMMENTS) != 0) flagBuilder.append("x");
            visit(Expression.of(flagBuilder.toString()));
        }
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(RegexInstrFunction node) {
        buffer.append("REGEXP_INSTR(");
        for (int i = 0; i < 2; i++) {
            visit(node.getArgs().get(i));
            buffer.append(", ");
        }
        int start = 1;
        if (node.getArgs().size() >= 3) start = (int) ((Literal) node.getArgs().get(2)).getValue();
        int matchOccurance = 1;
        if (node.getArgs().size() >= 4) matchOccurance = (int)((Literal)node.getArgs().get(3)).getValue();
        int returnOption = 0;
        // An optional fifth argument selects the return option. FIRST_CHARACTER gives 0 and any
        // other value gives 1. The flags then move to a sixth argument, and the default output is
        // REGEXP_INSTR(src, pat, 1, 1, 0).
        if (node.getArgs().size() >= 5) {
            returnOption = ((RegexInstrFunction.RETURN_OPTION) ((Literal)node.getArgs().get(4)).getValue()) == RegexInstrFunction.RETURN_OPTION.FIRST_CHARACTER ? 0 : 1;
        }
        int flag = 0;
        if (node.getArgs().size() == 6) {
            flag = ((Integer) ((Literal)node.getArgs().get(5)).getValue());
        }
        else if (node.getArgs().get(1) instanceof Literal && node.getArgs().get(1).getType() == ExpressionType.Type.REGEX) {
            flag = ((Pattern) ((Literal)node.getArgs().get(1)).getValue()).flags();
        }
        buffer.append(start).append(", ").append(matchOccurance).append(", ").append(returnOption);
        StringBuilder flagBuilder = new StringBuilder();
        if (flag != 0) {
            buffer.append(", ");
            if ((flag & Pattern.CASE_INSENSITIVE) != 0) flagBuilder.append("i");
            if ((flag & Pattern.MULTILINE) != 0) flagBuilder.append("m");
            if ((flag & Pattern.DOTALL) != 0) flagBuilder.append("n");
            if ((flag & Pattern.UNICODE_CASE) != 0) flagBuilder.append("c");
            if ((flag & Pattern.COMMENTS) != 0) flagBuilder.append("x");
            visit(Expression.of(flagBuilder.toString()));
        }
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(LesserThanOperator node) {
        return visitInfix(node, "<");
    }

    @Override
    public StringBuffer visit(LesserOrEqualOperator node) {
        return visitInfix(node, "<=");
    }

    @Override
    public StringBuffer visit(GreaterThanOperator node) {
        return visitInfix(node, ">");
    }

    @Override
    public StringBuffer visit(GreaterOrEqualOperator node) {
        return visitInfix(node, ">=");
    }

    @Override
    public StringBuffer visit(AndOperator node) {
        return visitInfix(node, "AND");
    }

    @Override
    public StringBuffer visit(OrOperator node) {
        return visitInfix(node, "OR");
    }

    @Override
    public StringBuffer visit(MatchOperator node) {
        return visitInfix(node, "LIKE");
    }

    @Override
    public StringBuffer visit(NotMatchOperator node) {
        return visitInfix(node, "NOT LIKE");
    }

    @Override
    public StringBuffer visit(IsNullOperator node) {
        visit(node.getOperand());
        buffer.append(" IS NULL");
        return buffer;
    }

    @Override
    public StringBuffer visit(IsNotNullOperator node) {
        visit(node.getOperand());
        buffer.append(" IS NOT NULL");
        return buffer;
    }

    @Override
    public StringBuffer visit(NotOperator node) {
        // The operand is always put in parentheses, so NOT applies to the whole operand whatever
        // its precedence.
        buffer.append("NOT(");
        visit(node.getOperand());
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(NamedFunction node) {
        // The function id is written as is, followed by its arguments joined with commas.
        buffer.append(node.getId()).append("(");
        visitArrayJoin(node.getArgs(),", ");
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(OverClause node) {
        // An OVER clause is written only when a partition, an order or a frame is present, and it
        // starts with a space so it follows the function's closing parenthesis. A frame is written
        // only when it has exactly two bounds, through their toString, as ROWS BETWEEN first AND
        // second.
        if (!node.getGroups().isEmpty() || !node.getOrders().isEmpty() || !node.getFrame().isEmpty()) {
            buffer.append(" OVER(");
            if (!node.getGroups().isEmpty()) {
                buffer.append("PARTITION BY ");
                visitArrayJoin(node.getGroups(), ", ");
            }
            if (!node.getOrders().isEmpty()) {
                buffer.append(" ORDER BY ");
                visitArrayJoin(node.getOrders(), ", ");
            }
            if (node.getFrame().size() == 2) {
                buffer.append(" ROWS BETWEEN ");
                buffer.append(node.getFrame().get(0).toString());
                buffer.append(" AND ");
                buffer.append(node.getFrame().get(1).toString());
            }
            buffer.append(")");
        }
        return buffer;
    }

    @Override
    public StringBuffer visit(CountFunction node) {
        // Only the first argument is written, and any window clause follows directly, for example
        // COUNT(x) OVER(PARTITION BY ...).
        buffer.append("COUNT(");
        visit(node.getArgs().get(0));
        buffer.append(")");
        visit(node.getOver());
        return buffer;
    }

    @Override
    public StringBuffer visit(AverageFunction node) {
        buffer.append("AVG(");
        visit(node.getArgs().get(0));
        buffer.append(")");
        visit(node.getOver());
        return buffer;
    }

    @Override
    public StringBuffer visit(MaximumFunction node) {
        buffer.append("MAX(");
        visit(node.getArgs().get(0));
        buffer.append(")");
        visit(node.getOver());
        return buffer;
    }

    @Override
    public StringBuffer visit(MinimumFunction node) {
        buffer.append("MIN(");
        visit(node.getArgs().get(0));
        buffer.append(")");
        visit(node.getOver());
        return buffer;
    }

    @Override
    public StringBuffer visit(SumFunction node) {
        buffer.append("SUM(");
        visit(node.getArgs().get(0));
        buffer.append(")");
        visit(node.getOver());
        return buffer;
    }

    @Override
    public StringBuffer visit(GroupConcatFunction node) {
        // The separator is visited as an expression, so a String separator becomes a quoted
        // literal, as in GROUP_CONCAT(x, ','). Any OVER clause follows.
        buffer.append("GROUP_CONCAT(");
        visit(node.getArgs().get(0));
        buffer.append(", ");
        visit(node.getSeparator());
        buffer.append(")");
        visit(node.getOver());
        return buffer;
    }

    @Override
    public StringBuffer visit(ConcatFunction node) {
        // Concatenation uses the || operator inside one pair of parentheses, for example ('a' || x
        // || 'b'). The JSON rewriting above relies on this to build its text.
        buffer.append("(");
        visitArrayJoin(node.getArgs(), " || ");
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Coalesce node) {
        buffer.append("COALESCE(");
        visitArrayJoin(node.getArgs(), ", ");
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Cast node) {
        // The target type is written by visit(Type) below, for example CAST(x AS NUMERIC).
        buffer.append("CAST(");
        visit(node.getNode());
        buffer.append(" AS ");
        visit(node.getCastingType());
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Type type) {
        // Generic types map to SQL names: STRING to VARCHAR, DATETIME to TIMESTAMP, NUMBER to
        // NUMERIC.
        switch (type) {
            case STRING:
                buffer.append("VARCHAR");
                break;
            case DATE:
                buffer.append("DATE");
                break;
            case DATETIME:
                buffer.append("TIMESTAMP");
                break;
            case NUMBER:
                buffer.append("NUMERIC");
                break;
            case INTEGER:
                buffer.append("INTEGER");
                break;
            default:
                buffer.append("'[TYPE UNSUPPORTED]'");
        }
        return buffer;
    }

    @Override
    public StringBuffer visit(DeleteStatement node) {
        buffer.append("DELETE FROM ");
        visit(node.getFrom());
        // The output method runs right after the target table and the returning method after
        // WHERE, so a subclass can write a result clause at either position. Both run only for
        // statements flagged as returning.
        if (node.isReturning()) visitOutput(node);
        visitWhere(node.getFrom(), node.getWhere(), node.getJoins());
        if (node.isReturning()) visitReturning(node);
        return buffer;
    }

    @Override
    public StringBuffer visit(InsertStatement node) {
        buffer.append("INSERT INTO ");
        visit(node.getTable());
        buffer.append(" (");
        int cpt = 0;
        // Column names are plain strings that are quoted directly. Each value row is put in
        // parentheses, and rows are separated by commas, for example INSERT INTO `t` (`a`, `b`)
        // VALUES (1, 2), (3, 4).
        for (String column : node.getColumns()) {
            if (cpt != 0) {
                buffer.append(", ");
            }
            buffer.append(startingColumnQuote).append(column).append(endingColumnQuote);
            cpt++;
        }
        buffer.append(")");
        if (node.isReturning()) visitOutput(node);
        buffer.append(" VALUES ");
        cpt = 0;
        for (List<Expression> row : node.getValues()) {
            if (cpt != 0) {
                buffer.append(", ");
            }
            buffer.append("(");
            visitArrayJoin(row,", ");
            buffer.append(")");
            cpt++;
        }
        if (node.isReturning()) visitReturning(node);
        return buffer;
    }

    @Override
    public StringBuffer visit(UpdateStatement node) {
        Iterator<Map.Entry<String, SelectStatement>> cteIterator = node.getCtes().entrySet().iterator();
        if (cteIterator.hasNext()) buffer.append("WITH ");
        while (cteIterator.hasNext()) {
            Map.Entry<String, SelectStatement> cteEntry = cteIterator.next();
            String cteName = cteEntry.getKey();
            SelectStatement cteQuery = cteEntry.getValue();
            visit(new Table(cteName));
            buffer.append(" AS (");
            visit(cteQuery);
            buffer.append(")");
            if (cteIterator.hasNext()) {
                buffer.append(", ");
            }
        }
        buffer.append("UPDATE ");
        visit(node.getFrom());
        buffer.append(" SET ");
        // Each assignment is written as an EqualityOperator whose left side is a SqlTemplate of
        // the raw column key. The key is therefore not quoted and passes through template
        // scanning, so a doubled percent sign in it becomes a single one. The value keeps the
        // usual infix parenthesis rules.
        Boolean first = true;
        for (Map.Entry<String, Expression> entry : node.getValues().entrySet()) {
            if (!first) buffer.append(", ");
            else first = false;
            visit(new EqualityOperator(new SqlTemplate(entry.getKey()), entry.getValue()));
        }
        if (node.isReturning()) visitOutput(node);
        visitWhere(node.getFrom(), node.getWhere(), node.getJoins());
        if (node.isReturning()) visitReturning(node);
        return buffer;
    }

    /**
     * The WHERE of an UPDATE or DELETE. With joins, the filter becomes "id IN (subquery)" over the
     * joined tables, which relies on the target table having a column named "id".
     */
    protected StringBuffer visitWhere(Table from, Node where, List<JoinClause> joins) {
        if (!joins.isEmpty()) {
            buffer.append(" WHERE ");
            SelectStatement subQuery = from.query().select(from.get("id")).where(where);
            for (JoinClause join : joins) {
                subQuery = subQuery.join(join.getTable(), join.getPredicate(), join.getKind());
            }
            visit(from.get("id").in(subQuery));
        } else if (where != null) {
            buffer.append(" WHERE ");
            visit(where);
        }
        return buffer;
    }

    @Override
    public StringBuffer visit(DropStatement node) {
        buffer.append("DROP TABLE ");
        // IF EXISTS is added only when the statement asks for a check.
        if (node.isCheck()) buffer.append("IF EXISTS ");
        visit(node.getTable());
        return buffer;
    }

    @Override
    public StringBuffer visit(CreateStatement node) {
        buffer.append("CREATE TABLE ");
        buffer.append(startingTableQuote).append(node.getName()).append(endingTableQuote);
        buffer.append(" (");
        // Each column is written as its quoted name, its type with size options, and its
        // constraints separated by spaces. A comma follows every column except the one that is the
        // same object as the list's last element.
        for (Column column : node.getColumns()) {
            buffer.append(startingColumnQuote).append(column.getName()).append(endingColumnQuote);
            buffer.append(" ");
            visitColumnType(column, true);
            buffer.append(" ");
            visitArrayJoin(column.getConstraints(), " ");
            if (column != node.getColumns().get(node.getColumns().size() - 1)) buffer.append(", ");
        }
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(AlterStatement node) {
        buffer.append("ALTER TABLE ");
        buffer.append(startingTableQuote).append(node.getTable().getName()).append(endingTableQuote);
        buffer.append(" ");
        // A COMMENT operation on anything other than a Column writes COMMENT followed by the
        // visited first altered node.
        if (node.getOperation() == AlterStatement.Operation.COMMENT && !(node.getAltered().get(0) instanceof Column)) {
            buffer.append("COMMENT ");
            visit(node.getAltered().get(0));
        }
        else if (node.getOperation() == AlterStatement.Operation.RENAME) {
            // RENAME writes RENAME TO with the new table name unquoted when the altered node is a
            // Table. Otherwise it expects two Columns, old and new, and writes RENAME COLUMN with
            // both names quoted.
            if (node.getAltered().get(0) instanceof Table) {
                buffer.append("RENAME TO ");
                buffer.append(((Table)node.getAltered().get(0)).getName());
            }
            else {
                buffer.append("RENAME COLUMN ");
                buffer.append(startingColumnQuote).append(((Column)node.getAltered().get(0)).getName()).append(endingColumnQuote);
                buffer.append(" TO ");
                buffer.append(startingColumnQuote).append(((Column)node.getAltered().get(1)).getName()).append(endingColumnQuote);
            }
        } else {
            // All other operations expect a Column first. A column COMMENT is written as MODIFY,
            // ADD writes no COLUMN keyword, and other operations write their enum name followed by
            // COLUMN. The column name is not quoted.
            Column column = (Column) node.getAltered().get(0);
            if (node.getOperation() == AlterStatement.Operation.COMMENT) buffer.append("MODIFY");
            else buffer.append(node.getOperation());
            if (node.getOperation() != AlterStatement.Operation.ADD) buffer.append(" COLUMN ");
            else buffer.append(" ");
            buffer.append(column.getName());
            buffer.append(" ");
            // ADD, MODIFY and COMMENT restate the type and constraints. For COMMENT, the second
            // altered node supplies the comment, for example ALTER TABLE `t` MODIFY COLUMN c
            // VARCHAR(255)  COMMENT 'x'.
            if (node.getOperation() == AlterStatement.Operation.ADD ||
                    node.getOperation() == AlterStatement.Operation.MODIFY ||
                    node.getOperation() == AlterStatement.Operation.COMMENT
            ) {
                if (column.getType() != null) visitColumnType(column, true);
                if (!column.getConstraints().isEmpty()) {
                    buffer.append(" ");
                    visitArrayJoin(column.getConstraints(), " ");
                }
                if (node.getOperation() == AlterStatement.Operation.COMMENT) {
                    buffer.append(" COMMENT ");
                    visit(node.getAltered().get(1));
                }
            }
        }
        return buffer;
    }

    @Override
    public StringBuffer visitReturning(Node node) {
        return buffer;
    }

    /**
     * The RETURNING clause that PostgreSQL and SQLite write as their visitReturning: the asked
     * columns, or * when none are given.
     */
    protected StringBuffer visitReturningClause(Node node) {
        List<Column> returning = new ArrayList<>();
        if (node instanceof UpdateStatement) {
            returning = ((UpdateStatement) node).getReturning();
        } else if (node instanceof DeleteStatement) {
            returning = ((DeleteStatement) node).getReturning();
        } else if (node instanceof InsertStatement) {
            returning = ((InsertStatement) node).getReturning();
            // ON CONFLICT must come before RETURNING in an INSERT, so it is written here, just
            // ahead of it.
            if (((InsertStatement) node).ignoredConflict())
                buffer.append(" ON CONFLICT DO NOTHING");
        }
        buffer.append(" RETURNING ");
        if (returning.isEmpty()) {
            buffer.append("*");
        } else {
            visitArrayJoin(returning, ", ");
        }
        return buffer;
    }

    @Override
    public StringBuffer visitOutput(Node node) {
        return buffer;
    }

    @Override
    public StringBuffer visit(ExpressionList node) {
        // The parentheses come from here, so an IN operator whose right side is this list gives a
        // IN (1, 2, 3).
        buffer.append("(");
        visitArrayJoin(node.getList(),", ");
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(InOperator node) {
        visitInfix(node, "IN");
        return buffer;
    }

    @Override
    public StringBuffer visit(NotInOperator node) {
        visitInfix(node, "NOT IN");
        return buffer;
    }

    @Override
    public StringBuffer visit(AscOrder node) {
        visit(node.getNode());
        buffer.append(" ASC");
        return buffer;
    }

    @Override
    public StringBuffer visit(DescOrder node) {
        visit(node.getNode());
        buffer.append(" DESC");
        return buffer;
    }

    @Override
    public StringBuffer visit(AddOperator node) {
        return visitInfix(node, "+");
    }

    @Override
    public StringBuffer visit(SubOperator node) {
        return visitInfix(node, "-");
    }

    @Override
    public StringBuffer visit(MulOperator node) {
        return visitInfix(node, "*");
    }

    @Override
    public StringBuffer visit(DivOperator node) {
        return visitInfix(node, "/");
    }

    @Override
    public StringBuffer visit(Greatest node) {
        buffer.append("GREATEST(");
        visitArrayJoin(node.getArgs(),", ");
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Least node) {
        buffer.append("LEAST(");
        visitArrayJoin(node.getArgs(),", ");
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Case node) {
        buffer.append("CASE");
        // When a value is present this is a simple CASE that compares it with each WHEN. Otherwise
        // each WHEN is a condition of its own. A query used as a THEN or ELSE result is put in
        // parentheses so it is read as a scalar subquery.
        if (node.getValue() != null) {
            buffer.append(" ");
            visit(node.getValue());
        }
        for (Case.When when : node.getWhens()) {
            buffer.append(" WHEN ");
            visit(when.getCondition());
            buffer.append(" THEN ");
            if (when.getValue() instanceof Query) {
                buffer.append("(");
                visit(when.getValue());
                buffer.append(")");
            } else {
                visit(when.getValue());
            }
        }
        if (node.getOtherwise() != null) {
            buffer.append(" ELSE ");
            if (node.getOtherwise() instanceof Query) {
                buffer.append("(");
                visit(node.getOtherwise());
                buffer.append(")");
            } else {
                visit(node.getOtherwise());
            }
        }
        buffer.append(" END");
        return buffer;
    }

    @Override
    public StringBuffer visit(Length node) {
        buffer.append("LENGTH(");
        visit(node.getNode());
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Substring node) {
        buffer.append("SUBSTRING(");
        visitArrayJoin(node.getArgs(),", ");
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Exists node) {
        buffer.append("EXISTS(");
        visit(node.getQuery());
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(DateSubPart node) {
        buffer.append(node.getKind()).append("(");
        visit(node.getDate());
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Union node) {
        // The separator closes one query and opens the next, and the outer parentheses close the
        // set, so two queries become (q1) UNION ALL (q2).
        String u = node.isUnionAll() ? ") UNION ALL (" : ") UNION (";
        buffer.append("(");
        visitArrayJoin(node.getQueries(), u);
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Locate node) {
        buffer.append("LOCATE(");
        visit(node.getArgs().get(0));
        buffer.append(", ");
        visit(node.getArgs().get(1));
        // The third argument, the start position, is written only when it is given.
        if (node.getArgs().size() > 2) {
            buffer.append(", ");
            visit(node.getArgs().get(2));
        }
        buffer.append(")");
        return buffer;
    }

    /**
     * A Locate from its start position, for a dialect whose function takes none: the text is
     * searched from the start on, and a match is moved back to its place in the whole text, or 0.
     */
    protected StringBuffer visitLocateFrom(Locate node) {
        Expression start = node.getArgs().get(2);
        Expression found = StringExpressions.locate(node.getArgs().get(0), StringExpressions.substring(node.getArgs().get(1), start));
        return visit(new Case().when(NumberExpressions.gt(found, 0)).then(NumberExpressions.add(found, NumberExpressions.sub(start, 1))).otherwise(0));
    }

    @Override
    public StringBuffer visit(Upper node) {
        buffer.append("UPPER(");
        visit(node.getArgs().get(0));
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Lower node) {
        buffer.append("LOWER(");
        visit(node.getArgs().get(0));
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Replace node) {
        buffer.append("REPLACE(");
        visitArrayJoin(node.getArgs(),", ");
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Format node) {
        buffer.append("FORMAT(");
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Abs node) {
        buffer.append("ABS(");
        visit(node.getArgs().get(0));
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Pow node) {
        buffer.append("POW(");
        visitArrayJoin(node.getArgs(),", ");
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Log node) {
        buffer.append("LOG(");
        // With two arguments they are written in reverse order: arguments x and base become
        // LOG(base, x), so a Log of 8 and 2 gives LOG(2, 8). One argument is written on its own.
        if (node.getArgs().size() == 2) {
            visit(node.getArgs().get(1));
            buffer.append(", ");
            visit(node.getArgs().get(0));
        }
        else {
            visit(node.getArgs().get(0));
        }
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Floor node) {
        buffer.append("FLOOR(");
        visit(node.getArgs().get(0));
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Trim node) {
        buffer.append("TRIM(");
        visit(node.getArgs().get(0));
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(Repeat node) {
        buffer.append("REPEAT(");
        visitArrayJoin(node.getArgs(),", ");
        buffer.append(")");
        return buffer;
    }

    @Override
    public StringBuffer visit(FormatDate node) {
        buffer.append("DATE_FORMAT(");
        visit(node.getDate());
        // The format is appended as is, not visited, so it gets no quoting or escaping here.
        buffer.append(", ").append(node.getFormat()).append(")");
        return buffer;
    }

    /**
     * The date mapping is applied entry by entry in the map's iteration order, and each
     * replacement acts on the result of the one before. For example, the mapping yyyy to %Y and MM
     * to %m turns yyyy-MM into %Y-%m. An output that contains another entry's key can be replaced
     * again by a later entry.
     */
    public static String convertFormatTimeToSQL(String time, Map<String, String> dateMapping) {
        String sqlFormat = time;
        for (Map.Entry<String, String> entry : dateMapping.entrySet()) {
            sqlFormat = sqlFormat.replace(entry.getKey(), entry.getValue());
        }
        return sqlFormat;
    }

    @Override
    public StringBuffer visit(Collate node) {
        // The collation name is appended raw after COLLATE, not visited or quoted.
        visit(node.getNode());
        buffer.append(" COLLATE ");
        buffer.append(node.getCollation());
        return buffer;
    }

    @Override
    public StringBuffer visit(CollateMatch node) {
        // Both sides are collated with the same case and accent options and then compared with =,
        // so the comparison follows those options instead of the column defaults.
        visit(
                StringExpressions.collate(node.getLeft(),node.getCi(),node.getAi()).eq(
                        StringExpressions.collate(node.getRight(),node.getCi(),node.getAi())
                )
        );
        return buffer;
    }

    @Override
    public StringBuffer visit(DateDuration node) {
        return buffer;
    }

    @Override
    public StringBuffer visit(FirstValue node) {
        // The first and last value functions write their single node, followed by their window.
        buffer.append("FIRST_VALUE(");
        visit(node.getNode());
        buffer.append(")");
        visitValueWindow(node.getOver());
        return buffer;
    }

    @Override
    public StringBuffer visit(LastValue node) {
        buffer.append("LAST_VALUE(");
        visit(node.getNode());
        buffer.append(")");
        visitValueWindow(node.getOver());
        return buffer;
    }

    /**
     * FIRST_VALUE and LAST_VALUE are window functions, so a window with no partition, order or
     * frame is written as a bare OVER(), covering the whole result set.
     */
    protected StringBuffer visitValueWindow(OverClause over) {
        if (over.getFrame().isEmpty() && over.getGroups().isEmpty() && over.getOrders().isEmpty())
            buffer.append(" OVER()");
        else
            visit(over);
        return buffer;
    }

    @Override
    public StringBuffer visit(Grouping node) {
        // Always adds one pair of parentheses around the operand, whatever the operand's
        // precedence.
        buffer.append("(");
        visit(node.getOperand());
        buffer.append(")");
        return buffer;
    }
}
