package fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions;

import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.ExpressionType;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.List;

/**
 * A class to represent COUNT(arg)
 */
public class CountFunction extends AggregateFunction {

    /**
     * Default constructor
     * @param arg (expression) the argument of the function
     */
    public CountFunction(Expression arg, List<? extends Expression> groups, List<? extends  Node> orders) {
        super("COUNT", arg, groups, orders);
        // The result is typed INTEGER whatever the argument type, since the result is a row count
        // and not a value of the argument.
        typed(ExpressionType.Type.INTEGER);
    }


    /**
     * Default constructor
     * @param arg (expression) the argument of the function
     */
    public CountFunction(Expression arg) {
        super("COUNT",arg);
    }

    /**
     * Double dispatch selects the visitor overload for CountFunction, so the visitor decides how
     * COUNT is rendered.
     */
    @Override
    public StringBuffer accept(Visitor visitor){
        return visitor.visit(this);
    }

}
