package fr.renrotor.fnh.querybuilder.nodes.aggregatefunctions;

import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.FunctionCall;
import fr.renrotor.fnh.querybuilder.nodes.Node;
import fr.renrotor.fnh.querybuilder.nodes.OverClause;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A class to represent aggregate function nodes inside a query.
 */
public abstract class AggregateFunction extends FunctionCall {

    /**
     * Never null after construction. Each constructor and setter puts a new OverClause here, so a
     * clause taken earlier from getOver() keeps its old state.
     */
    private OverClause overClause;

    /** Default constructor
     *
     * @param id the name of the function
     * @param arg the argument of the function
     * @param groups the grouping conditions from the over clause
     * @param orders the ordering conditions from the over clause
     */
    public AggregateFunction(String id, Expression arg, List<? extends Expression> groups, List<? extends  Node> orders) {
        // An aggregate takes exactly one argument. Arrays.asList gives a fixed-size list, so
        // adding arguments later throws UnsupportedOperationException.
        super(id, Arrays.asList(arg));
        // No frame is given, so an empty bound list stands for an OVER clause with no ROWS part.
        overClause = new OverClause(groups, orders, new ArrayList<>());
    }

    /** Default constructor
     *
     * @param id the name of the function
     * @param arg the argument of the function
     * @param groups the grouping conditions from the over clause
     * @param orders the ordering conditions from the over clause
     * @param rows the frame from the over clause
     */
    public AggregateFunction(String id, Expression arg, List<? extends Expression> groups, List<? extends Node> orders, List<OverClause.Bound> rows) {
        super(id, Arrays.asList(arg));
        overClause = new OverClause(groups, orders, rows);
    }

    /** Default constructor
     *
     * @param id the name of the function
     * @param arg the argument of the function
     */
    public AggregateFunction(String id, Expression arg) {
        super(id, Arrays.asList(arg));
        // All three lists are empty: the OVER clause has no partition, no ordering and no frame.
        overClause = new OverClause(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    /**
     * get grouping by attributes
     */
    public List<Expression> getGroups() { return overClause.getGroups(); }

    /**
     * get ordering by attributes
     */
    public List<Node> getOrders() { return overClause.getOrders(); }

    /**
     * get the bound inside the OVER clause of the function
     */
    public List<OverClause.Bound> getRows() { return overClause.getFrame(); }

    /**
     * Replaces the whole OVER clause at once. Unlike partitionBy, orderBy and rows, it keeps none
     * of the previous parts. Returns this for chaining.
     */
    public AggregateFunction OverClause(List<? extends Expression> groups, List<? extends Node> orders, List<OverClause.Bound> rows) {
        overClause = new OverClause(groups,orders,rows);
        return this;
    }

    /**
     * Set the grouping conditions inside the OVER clause
     * @param groups a list of the grouping conditions we want to use
     * @return this
     */
    public AggregateFunction partitionBy(List<? extends Expression> groups) {
        // Rebuilds the clause but keeps the current orders and frame, so setters chain in any
        // order. For example, partitionBy(g).orderBy(o) keeps g.
        overClause = new OverClause(groups, overClause.getOrders(), overClause.getFrame());
        return this;
    }

    /**
     * Set the ordering conditions inside the OVER clause
     * @param orders a list of the ordering conditions we want to use
     * @return this
     */
    public AggregateFunction orderBy(List<? extends Node> orders) {
        // Keeps the current groups and frame and swaps only the ordering.
        overClause = new OverClause(overClause.getGroups(), orders, overClause.getFrame());
        return this;
    }

    /**
     * Set the bounds inside the OVER clause
     * @param rows a list of the bounds we want to use
     * @return this
     */
    public AggregateFunction rows(List<OverClause.Bound> rows) {
        // Keeps the current groups and orders and swaps only the frame.
        overClause = new OverClause(overClause.getGroups(), overClause.getOrders(), rows);
        return this;
    }

    /** get the OVER clause */
    public OverClause getOver() { return overClause; }

}
