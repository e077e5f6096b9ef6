package fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions;

import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.List;

/**
 * A class to represent SUM(arg)
 */
public class SumFunction extends AggregateFunction {

    /**
     * Default constructor
     * @param arg (expression) the argument of the function
     */
    public SumFunction(Expression arg, List<? extends Expression> groups, List<? extends  Node> orders) {
        super("SUM", arg, groups, orders);
        // The result type follows the argument's type. arg must not be null here, or getType()
        // throws NullPointerException.
        typed(arg.getType());
    }

    /**
     * Default constructor
     * @param arg (expression) the argument of the function
     */
    public SumFunction(Expression arg) {
        super("SUM",arg);
    }

    /**
     * Double dispatch selects the visitor overload for SumFunction.
     */
    @Override
    public StringBuffer accept(Visitor visitor){
        return visitor.visit(this);
    }

}
