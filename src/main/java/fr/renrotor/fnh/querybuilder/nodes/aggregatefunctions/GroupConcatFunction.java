package fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions;

import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.List;

/**
 * A class to represent GROUP_CONCAT(arg)
 */
public class GroupConcatFunction extends AggregateFunction {

    /**
     * The separator is stored as an expression node, so visitors render it like any other operand.
     */
    private Expression separator;

    /**
     * Default constructor
     * @param arg (expression) the argument of the function
     */
    public GroupConcatFunction(Expression arg, String separator, List<? extends Expression> groups, List<? extends  Node> orders) {
        super("GROUP_CONCAT", arg, groups, orders);
        // The raw String is wrapped with Expression.of, the same way operator operands are
        // wrapped.
        this.separator = Expression.of(separator);
        // Concatenation always yields text, so the result is typed STRING whatever the argument
        // type.
        typed(ExpressionType.Type.STRING);
    }

    /**
     * Default constructor
     * @param arg (expression) the argument of the function
     */
    public GroupConcatFunction(Expression arg, String separator) {
        super("GROUP_CONCAT",arg);
        this.separator = Expression.of(separator);
    }

    public Expression getSeparator() {
        return separator;
    }

    /**
     * Double dispatch; the visitor needs getSeparator() to write the separator part.
     */
    @Override
    public StringBuffer accept(Visitor visitor){
        return visitor.visit(this);
    }

}
