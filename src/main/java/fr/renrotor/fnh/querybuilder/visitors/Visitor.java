/*
 * Abstract base for visitors that turn a tree of query nodes into SQL text by appending to one
 * shared StringBuffer held in a field. The generic visit(Node) passes this visitor to the node's
 * own accept method, the usual double-dispatch route to the abstract per-type overloads that
 * subclasses implement. visitIsolate swaps in a temporary buffer so a subtree can be rendered on
 * its own and handed back, while visitArrayJoin renders a list with separators straight into the
 * current buffer. Because all rendering writes through the buffer field, any code that reassigns
 * it (initBuffer, visitIsolate) changes where every later visit call writes.
 */
package fr.renrotor.fnh.querybuilder.visitors;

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
import fr.renrotor.fnh.querybuilder.nodes.ExpressionList;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the text for each node type, while the buffer handling here is shared by all
 * of them.
 */
public abstract class Visitor {
    /**
     * The single output target: the helpers here append to this buffer and return this same
     * object, not a copy, so callers read the rendered SQL from the reference they get back.
     */
    protected StringBuffer buffer = new StringBuffer();
    /**
     * Insertion-ordered String-to-String map held for subclasses; LinkedHashMap keeps its entries
     * in the order they were put.
     */
    protected LinkedHashMap<String,String> dateMapping = new LinkedHashMap<String,String>();

    /**
     * Installs a new buffer instead of clearing the old one, so a buffer returned by an earlier
     * call keeps its text for whoever still holds it.
     */
    public void initBuffer() {
        this.buffer = new StringBuffer();
    }

    /**
     * Returns the node's text in its own buffer and leaves the current buffer as it was. Example:
     * with the current buffer holding "WHERE x IN " and a Query node that renders "SELECT id FROM
     * u", the result is "(SELECT id FROM u)" and the current buffer still reads "WHERE x IN ".
     */
    public StringBuffer visitIsolate(Node node) {
        // rend le noeud dans un buffer séparé, sans toucher au buffer courant
        StringBuffer backup = this.buffer;
        // The temporary buffer must be installed before visiting, because every visit method
        // writes to this.buffer, not to a buffer passed in.
        this.buffer = new StringBuffer();
        //cas QUERY : si type query alors parenthese
        if(node instanceof Query ) {
            this.buffer.append("(");
            visit(node);
            this.buffer.append(")");
        }else {
            this.visit(node);
        }

        // The temporary buffer must be captured before the backup is put back, since reading
        // this.buffer after the restore would return the outer buffer instead.
        StringBuffer ret = this.buffer;
        this.buffer = backup;

        return ret;
    }

    /**
     * Java picks overloads by the static type, so calls made with a more specific type go straight
     * to the matching abstract overload, and only callers holding a plain Node come through here.
     */
    public StringBuffer visit(Node node){
        return node.accept(this);
    }

    /**
     * Appends into the current buffer, not an isolated one, and returns it. An empty list appends
     * nothing. Example: three elements rendering a, b, c with separator ", " give "a, b, c",
     * because the separator goes before the second and third elements only.
     */
    public StringBuffer visitArrayJoin(List<?> list, String separator) {

        int cpt=0; //sert à ne pas mettre de séparateur avant le premier élément
        for(var e : list) {
            if(cpt>0) {
                this.buffer.append(separator);
            }
            // Elements are passed through Node.of before visiting, which lets the method accept a
            // List<?> of any element type. They are rendered in the list's own iteration order.
            this.visit(Node.of(e));
            cpt++;
        }
        return this.buffer;
    }

    
    /**
     * Each abstract overload below handles exactly one node type, and each is declared to return a
     * StringBuffer like the shared helpers above.
     */
    public abstract StringBuffer visit(Literal literal);
    public abstract StringBuffer visit(SelectStatement selectStatement);
    public abstract StringBuffer visit(JoinClause joinClause);
    public abstract StringBuffer visit(Table table);
    public abstract StringBuffer visit(Column column);
    /**
     * The flag says whether the type's size options are written, e.g. VARCHAR(255) rather than a
     * bare VARCHAR.
     */
    public abstract StringBuffer visitColumnType(Column column, boolean parameters);
    /**
     * Takes the type and its options map separately from any Column, so a type's option text can
     * be produced without a column node.
     */
    public abstract StringBuffer visitTypeOptions(ExpressionType.Type type, Map<ExpressionType.TypeOption, Object> options);
    public abstract StringBuffer visit(CommentStatement commentStatement);
    public abstract StringBuffer visit(AddConstraint addConstraint);
    public abstract StringBuffer visit(RemoveConstraint removeConstraint);
    public abstract StringBuffer visit(Constraint constraint);
    public abstract StringBuffer visit(AliasOperator aliasOperator);
    public abstract StringBuffer visit(EqualityOperator equalityOperator);
    public abstract StringBuffer visit(NotEqualityOperator notEqualityOperator);
    public abstract StringBuffer visit(RegexMatchOperator  regexMatchOperator);
    public abstract StringBuffer visit(RegexReplaceFunction regexReplaceFunction);
    public abstract StringBuffer visit(RegexSubStrFunction  regexSubStrFunction);
    public abstract StringBuffer visit(RegexInstrFunction regexInstrFunction);
    public abstract StringBuffer visit(LesserThanOperator lesserThanOperator);
    public abstract StringBuffer visit(LesserOrEqualOperator lesserOrEqualOperator);
    public abstract StringBuffer visit(GreaterThanOperator greaterThanOperator);
    public abstract StringBuffer visit(GreaterOrEqualOperator greaterOrEqualOperator);
    public abstract StringBuffer visit(AndOperator andOperator);
    public abstract StringBuffer visit(OrOperator orOperator);
    public abstract StringBuffer visit(MatchOperator matchOperator);
    public abstract StringBuffer visit(NotMatchOperator notmatchOperator);
    public abstract StringBuffer visit(IsNullOperator isNullOperator);
    public abstract StringBuffer visit(IsNotNullOperator isNotNullOperator);
    public abstract StringBuffer visit(NotOperator notOperator);
    public abstract StringBuffer visit(NamedFunction namedFunction);
    public abstract StringBuffer visit(OverClause overClause);
    public abstract StringBuffer visit(CountFunction countFunction);
    public abstract StringBuffer visit(AverageFunction averageFunction);
    public abstract StringBuffer visit(MaximumFunction maximumFunction);
    public abstract StringBuffer visit(MinimumFunction minimumFunction);
    public abstract StringBuffer visit(SumFunction sumFunction);
    public abstract StringBuffer visit(GroupConcatFunction groupConcatFunction);
    public abstract StringBuffer visit(ConcatFunction concatFunction);
    public abstract StringBuffer visit(Coalesce coalesce);
    public abstract StringBuffer visit(Cast cast);
    /**
     * Receives an ExpressionType.Type rather than a node class, so a type can be rendered
     * directly, for instance as the target of a Cast.
     */
    public abstract StringBuffer visit(ExpressionType.Type type);
    public abstract StringBuffer visit(DeleteStatement deleteStatement);
    public abstract StringBuffer visit(DropStatement dropStatement);
    public abstract StringBuffer visit(CreateStatement createStatement);
    public abstract StringBuffer visit(InsertStatement insertStatement);
    public abstract StringBuffer visit(UpdateStatement updateStatement);
    public abstract StringBuffer visit(AlterStatement alterStatement);
    public abstract StringBuffer visit(ExpressionList expressionList);
    public abstract StringBuffer visit(InOperator inOperator);
    public abstract StringBuffer visit(NotInOperator notInOperator);
    public abstract StringBuffer visit(AscOrder ascOrder);
    public abstract StringBuffer visit(DescOrder descOrder);
    public abstract StringBuffer visit(AddOperator addOperator);
    public abstract StringBuffer visit(SubOperator subOperator);
    public abstract StringBuffer visit(MulOperator mulOperator);
    public abstract StringBuffer visit(DivOperator divOperator);
    public abstract StringBuffer visit(Greatest greatest);
    public abstract StringBuffer visit(Least least);
    public abstract StringBuffer visit(Case caseNode);
    public abstract StringBuffer visit(Length length);
    public abstract StringBuffer visit(Substring substring);
    public abstract StringBuffer visit(Exists exists);
    public abstract StringBuffer visit(DateSubPart dateSubPart);
    public abstract StringBuffer visit(Union union);
    public abstract StringBuffer visit(Locate locate);
    public abstract StringBuffer visit(Upper upper);
    public abstract StringBuffer visit(Lower lower);
    public abstract StringBuffer visit(Replace replace);
    public abstract StringBuffer visit(Format format);
    public abstract StringBuffer visit(Abs abs);
    public abstract StringBuffer visit(Pow pow);
    public abstract StringBuffer visit(Log log);
    public abstract StringBuffer visit(Floor floor);
    public abstract StringBuffer visit(Trim trim);
    public abstract StringBuffer visit(Repeat repeat);
    public abstract  StringBuffer visit(FormatDate formatDate);
    public abstract StringBuffer visit(Collate collate);
    public abstract StringBuffer visit(CollateMatch collateMatch);
    /**
     * Unlike the overloads, this method takes a plain Node under its own name, so a visit(Node)
     * call never reaches it and callers must invoke it by name.
     */
    public abstract StringBuffer visitReturning(Node node);
    /**
     * Like visitReturning, this is named separately and takes any Node, so it has to be called
     * explicitly rather than reached through overload selection.
     */
    public abstract StringBuffer visitOutput(Node node);
    public abstract StringBuffer visit(DateDuration dateDuration);
    public abstract StringBuffer visit(JsonNode jsonNode);
    public abstract StringBuffer visit(JsonGet jsonGet);
    public abstract StringBuffer visit(JsonSet jsonSet);
    public abstract StringBuffer visit(JsonGroup jsonGroup);
    public abstract StringBuffer visit(SqlTemplate sqlTemplate);
    public abstract StringBuffer visit(DateAddOperator dateAddOperator);
    public abstract StringBuffer visit(FirstValue firstValue);
    public abstract StringBuffer visit(LastValue lastValue);
    /**
     * Last of the per-type overloads; adding a new node type means declaring another abstract
     * overload here, which every concrete subclass must then implement.
     */
    public abstract StringBuffer visit(Grouping grouping);
}
