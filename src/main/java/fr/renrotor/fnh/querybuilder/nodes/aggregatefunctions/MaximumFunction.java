package fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions;

import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.List;

/**
 * A class to represent MAXIMUM(arg)
 */
public class MaximumFunction extends AggregateFunction {

    /**
     * Default constructor
     * @param arg (expression) the argument of the function
     */
    public MaximumFunction(Expression arg, List<? extends Expression> groups, List<? extends  Node> orders) {
        super("MAXIMUM", arg, groups, orders);
        // The result takes the argument's type; for example, a maximum over dates is a date. arg
        // must not be null here, or getType() throws NullPointerException.
        typed(arg.getType());
    }

    /**
     * Default constructor
     * @param arg (expression) the argument of the function
     */
    public MaximumFunction(Expression arg) {
        super("MAXIMUM",arg);
    }

    /**
     * Double dispatch selects the visitor overload for MaximumFunction.
     */
    @Override
    public StringBuffer accept(Visitor visitor){
        return visitor.visit(this);
    }

}
