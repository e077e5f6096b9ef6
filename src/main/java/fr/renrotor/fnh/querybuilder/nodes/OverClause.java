/*
 * Holds a window OVER clause made of partition expressions, ordering nodes and a frame given as a
 * list of bounds. The visitor renders each part.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.ArrayList;
import java.util.List;

public class OverClause extends Expression {
	
	public enum Bound
	{
		PRECEDING("PRECEDING"),
		FOLLOWING("FOLLOWING"),
		CURRENT_ROW("CURRENT ROW"),
		UNBOUNDED_PRECEDING("UNBOUNDED PRECEDING"),
		UNBOUNDED_FOLLOWING("UNBOUNDED FOLLOWING"),
		;
		
		private String displayName;
		Bound(String name){
			this.displayName = name;
		}
		
		/**
		 * Returns the display name, so CURRENT_ROW renders as CURRENT ROW with a space rather than
		 * as the constant name.
		 */
		public String toString() {
			return this.displayName;
		}
	}
	
	private List<Expression> groups = new ArrayList<Expression>();
	private List<Node> orders = new ArrayList<Node>();
	private List<Bound> rows = new ArrayList<Bound>();
	
	public OverClause(List<? extends Expression> groups, List<? extends Node> orders, List<Bound> rows) {
		// Each list is collected into a fresh ArrayList, with groups passed through Expression.of
		// and orders through Node.of. Later changes to the caller's lists therefore do not reach
		// this clause.
		this.groups = groups.stream().map(Expression::of).collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
		this.orders = orders.stream().map(Node::of).collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
		this.rows = rows.stream().collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
	}
	
	
	/**
	 * With no frame given, the bounds list is empty.
	 */
	public OverClause(List<? extends Expression> groups, List<? extends Node> orders) {
		this(groups,orders,new ArrayList<OverClause.Bound>());
	}
	
	
	public List<Expression> getGroups() {
		return groups;
	}
	public List<Node> getOrders() {
		return orders;
	}
	public List<Bound> getFrame() {
		return rows;
	}

	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}
}
