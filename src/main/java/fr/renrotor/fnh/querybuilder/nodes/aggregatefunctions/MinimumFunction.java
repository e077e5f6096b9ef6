package fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions;

import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.List;

/**
 * A class to represent MINIMUM(arg)
 */
public class MinimumFunction extends AggregateFunction {

    /**
     * Default constructor
     * @param arg (expression) the argument of the function
     */
    public MinimumFunction(Expression arg, List<? extends Expression> groups, List<? extends  Node> orders) {
        // The groups and orders go straight into the OVER clause, with no frame.
        super("MINIMUM", arg, groups, orders);
        // The result takes the argument's type, as for MaximumFunction.
        typed(arg.getType());
    }

    /**
     * Default constructor
     * @param arg (expression) the argument of the function
     */
    public MinimumFunction(Expression arg) {
        super("MINIMUM",arg);
    }

    /**
     * Double dispatch selects the visitor overload for MinimumFunction.
     */
    @Override
    public StringBuffer accept(Visitor visitor){
        return visitor.visit(this);
    }

}
