/*
 * Describes the SQL type of an expression as a Type enum plus an option map of size, precision,
 * scale or a specific type name. Factory methods fill the map for common types. The getters read
 * an Integer option first and fall back to a per-type default when it is absent or not an Integer.
 * The map passed in is kept, not copied, and getOptions hands out that same map.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExpressionType {

	/**
	 * Supported types
	 */
	public enum Type {
		NUMBER, INTEGER, FLOAT, DECIMAL, STRING, TEXT, BOOLEAN, DATE, DATETIME, TIME, JSON, REGEX, UNKNOWN
	}

	/**
	 * Supported options
	 */
	public enum TypeOption {
		SIZE, PRECISION, SCALE, SPECIFIC_TYPE_NAME
	}

	private Type type;

	/**
	 * The getters accept only Integer values under SIZE, PRECISION and SCALE; a Long or a null
	 * stored there falls back to the type default.
	 */
	private Map<TypeOption, Object> options;

	public ExpressionType(final Type type) {
		this(type, new HashMap<>());
	}

	public ExpressionType(final Type type, final Map<TypeOption, Object> options) {
		this.type = type;
		this.options = options;
	}

	public Type getType() {
		return type;
	}

	public Map<TypeOption, Object> getOptions() {
		return options;
	}

	/**
	 * An explicit Integer SIZE wins; otherwise STRING defaults to 255 and every other type to
	 * null, so text() reports no size.
	 */
	public Integer getSize() {
		Object s = options.get(TypeOption.SIZE);
		if (s instanceof Integer) {
			return ((Integer) s);
		}
		// Reached only when no Integer option is set; type must then be non-null, since a switch
		// on a null enum throws NullPointerException.
		switch (type) {
		case STRING:
			return 255;
		default:
			return null;
		}
	}

	public Integer getPrecision() {
		Object s = options.get(TypeOption.PRECISION);
		if (s instanceof Integer) {
			return ((Integer) s);
		}
		// Defaults are FLOAT 64 and DECIMAL 10, the same values floating() and decimal() store.
		switch (type) {
		case FLOAT:
			return 64;
		case DECIMAL:
			return 10;
		default:
			return null;
		}
	}

	public Integer getScale() {
		Object s = options.get(TypeOption.SCALE);
		if (s instanceof Integer) {
			return ((Integer) s);
		}
		// Only DECIMAL has a default scale, 2.
		switch (type) {
		case DECIMAL:
			return 2;
		default:
			return null;
		}
	}

	public String getSpecificTypeName() {
		Object res = options.get(TypeOption.SPECIFIC_TYPE_NAME);
		// Any stored object is turned into text through string concatenation.
		if (res != null)
			return res + "";
		return null;
	}

	/**
	 * The integer factories differ only in the SIZE option they store: 1, 2, 4 or 8.
	 */
	public static ExpressionType tinyint() {
		return integer(1);
	}

	public static ExpressionType smallint() {
		return integer(2);
	}

	public static ExpressionType integer() {
		return integer(4);
	}

	public static ExpressionType bigint() {
		return integer(8);
	}

	public static ExpressionType integer(Integer size) {
		// The double-brace block builds an anonymous HashMap subclass and fills it at creation; a
		// null size is stored as is, so getSize then returns null.
		return new ExpressionType(Type.INTEGER, new HashMap<TypeOption, Object>() {
			{
				put(TypeOption.SIZE, size);
			}
		});
	}

	public static ExpressionType decimal() {
		return decimal(10, 2);
	}

	public static ExpressionType decimal(Integer precision, Integer scale) {
		return new ExpressionType(Type.DECIMAL, new HashMap<TypeOption, Object>() {
			{
				put(TypeOption.PRECISION, precision);
				put(TypeOption.SCALE, scale);
			}
		});
	}

	public static ExpressionType floating() {
		return new ExpressionType(Type.FLOAT, new HashMap<TypeOption, Object>() {
			{
				put(TypeOption.PRECISION, 64);
			}
		});
	}

	public static ExpressionType floating(Integer precision) {
		return new ExpressionType(Type.FLOAT, new HashMap<TypeOption, Object>() {
			{
				put(TypeOption.PRECISION, precision);
			}
		});
	}

	public static ExpressionType string() {
		return string(255);
	}

	public static ExpressionType string(Integer size) {
		return new ExpressionType(Type.STRING, new HashMap<TypeOption, Object>() {
			{
				put(TypeOption.SIZE, size);
			}
		});
	}

	public static ExpressionType text() {
		return new ExpressionType(Type.TEXT);
	}

	public static ExpressionType text(Integer size) {
		return new ExpressionType(Type.TEXT, new HashMap<TypeOption, Object>() {
			{
				put(TypeOption.SIZE, size);
			}
		});
	}

	public static ExpressionType date() {
		return new ExpressionType(Type.DATE);
	}

	public static ExpressionType datetime() {
		return new ExpressionType(Type.DATETIME);
	}

	public static ExpressionType time() {
		return new ExpressionType(Type.TIME);
	}

	public static ExpressionType bool() {
		return new ExpressionType(Type.BOOLEAN);
	}

	public static ExpressionType specific(String typeName) {
		// The type is UNKNOWN, so size, precision and scale read null unless they are added later
		// through getOptions.
		return new ExpressionType(Type.UNKNOWN, new LinkedHashMap<TypeOption, Object>() {
			{
				put(TypeOption.SPECIFIC_TYPE_NAME, typeName);
			}
		});
	}
}
