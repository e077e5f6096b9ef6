package fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions;

import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.List;

/**
 * A class to represent AVG(arg)
 */
public class AverageFunction extends AggregateFunction {

    /**
     * Default constructor
     * @param arg (expression) the argument of the function
     */
    public AverageFunction(Expression arg, List<? extends Expression> groups, List<? extends Node> orders) {
        super("AVG", arg, groups, orders);
        // The result is typed NUMBER whatever the argument type. For example, an average over an
        // integer column is still NUMBER.
        typed(ExpressionType.Type.NUMBER);
    }


    /**
     * Default constructor
     * @param arg (expression) the argument of the function
     */
    public AverageFunction(Expression arg) {
        super("AVG", arg);
    }

    /**
     * Double dispatch selects the visitor overload for AverageFunction, so the visitor decides how
     * AVG is rendered.
     */
    @Override
    public StringBuffer accept(Visitor visitor){
        return visitor.visit(this);
    }

}
