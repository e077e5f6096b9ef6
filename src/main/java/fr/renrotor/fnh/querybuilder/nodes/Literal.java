/*
 * Wraps a plain Java value as a literal and infers its expression type from the value's runtime
 * class. A value of any other class, including null, gets no type from this constructor.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.nodes.ExpressionType.Type;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Pattern;

public class Literal extends Expression{
	private Object value;
	
	public Literal(Object value) {
		this.value = value;
		// Integer is tested before Number, so 5 gets INTEGER while 5L or 2.5 falls through to
		// NUMBER.
		if(value instanceof String) {
			this.typed(Type.STRING);
		}else if(value instanceof Integer) {
			this.typed(Type.INTEGER);
		}else if(value instanceof Boolean) {
			this.typed(Type.BOOLEAN);
		}else if(value instanceof Number) {
			this.typed(Type.NUMBER);
		}else if(value instanceof Pattern) {
			this.typed(Type.REGEX);
		}else if(value instanceof Date) {
			Date d = (Date) value;
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
	        Date newD = null;
			try {
				// Formatting as yyyy-MM-dd and parsing back drops the time of day in the default
				// time zone. If the round trip equals the original (midnight), the value is a
				// DATE; a value at 14:30 comes back as midnight, differs, and is typed DATETIME.
				newD = f.parse(f.format(d));
			} catch (Exception e) {
				throw new RuntimeException("This should not occurs");
			}
	        if(Objects.equals(d, newD))
	        	this.typed(Type.DATE);
	        else
	        	this.typed(Type.DATETIME);
		}
	}
	
	public Object getValue() {
		return value;
	}

	

	@Override
	public StringBuffer accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
	public String toString() {
		return getValue().toString();
	}

	
}
