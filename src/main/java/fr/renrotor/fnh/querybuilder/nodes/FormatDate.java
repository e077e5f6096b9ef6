/*
 * Represents formatting a date expression as text. Whatever kind of pattern is given, it is stored
 * in Java SimpleDateFormat form: strftime patterns are rewritten through the shared token map,
 * Java patterns are kept as given, and getStrftimeFormat rewrites the other way. Source and target
 * time zones are kept alongside, the source defaulting to UTC and the target to null. Every
 * constructor types the node STRING, whatever the date's own type.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * FormatDate Expression - works on format patterns
 * <p>
 * Java format : SimpleDateFormat patterns
 * </p>
 * <p>
 * Strftime (PHP format)
 * </p>
 * <p>
 * The SQL date format is processed depending on the driver
 * </p>
 */
public class FormatDate extends Expression {

	/**
	 * Supported formats
	 */
	public enum Kind {
		JAVA, STRFTIME
	}

	/**
	 * Date to format in JAVA format
	 */
	private Expression date;

	/**
	 * Format
	 */
	private String format;

	/**
	 * Source timezone
	 */
	private String fromTimeZone = "UTC";

	/**
	 * Output timezone
	 */
	private String toTimeZone;

	/**
	 * Insertion order matters, because convertFormat walks the map forward and getStrftimeFormat
	 * walks it backward. No value contains %, so a later key never matches inside an earlier
	 * replacement. %h, a second name for %b, comes before %b, so that the backward walk turns MMMM
	 * into %B before MMM is tried, and MMM into %b.
	 */
	public static final Map<String, String> strftimeToJavaFormatMap = new LinkedHashMap<>();

	static {
		strftimeToJavaFormatMap.put("%y", "yy");
		strftimeToJavaFormatMap.put("%Y", "yyyy");
		strftimeToJavaFormatMap.put("%m", "MM");
		strftimeToJavaFormatMap.put("%d", "dd");
		strftimeToJavaFormatMap.put("%H", "HH");
		strftimeToJavaFormatMap.put("%M", "mm");
		strftimeToJavaFormatMap.put("%S", "ss");
		strftimeToJavaFormatMap.put("%h", "MMM");
		strftimeToJavaFormatMap.put("%b", "MMM");
		strftimeToJavaFormatMap.put("%B", "MMMM");
		strftimeToJavaFormatMap.put("%a", "E");
		strftimeToJavaFormatMap.put("%A", "EEEE");
		strftimeToJavaFormatMap.put("%p", "a");
		strftimeToJavaFormatMap.put("%I", "hh");
	}

	/**
	 * Constructor
	 *
	 * @param date
	 * @param format
	 */
	public FormatDate(final Object date, final String format) {
		this.date = Expression.of(date);
		this.format = format;
		setFormat(format, Kind.STRFTIME);
		typed(ExpressionType.Type.STRING);
	}

	/**
	 * Constructor In this case, we do not know the format timezone, UTC by default
	 *
	 * @param date
	 * @param format
	 * @param toTimeZone
	 */
	public FormatDate(final Object date, final String format, final String toTimeZone) {
		this.date = Expression.of(date);
		// fromTimeZone keeps its UTC default here.
		this.toTimeZone = toTimeZone;
		setFormat(format, Kind.STRFTIME);
		typed(ExpressionType.Type.STRING);
	}

	/**
	 * Constructor
	 *
	 * @param date
	 * @param format
	 * @param fromTimeZone
	 * @param toTimeZone
	 */
	public FormatDate(final Object date, final String format, final String fromTimeZone, final String toTimeZone) {
		this.date = Expression.of(date);
		this.fromTimeZone = fromTimeZone;
		this.toTimeZone = toTimeZone;
		setFormat(format, Kind.STRFTIME);
		typed(ExpressionType.Type.STRING);
	}

	/**
	 * Constructor
	 *
	 * @param date
	 * @param format
	 * @param formatKind
	 */
	public FormatDate(final Object date, final String format, final Kind formatKind) {
		this.date = Expression.of(date);
		setFormat(format, formatKind);
		typed(ExpressionType.Type.STRING);
	}

	/**
	 * Constructor
	 *
	 * @param date
	 * @param format
	 * @param formatKind
	 * @param fromTimeZone
	 * @param toTimeZone
	 */
	public FormatDate(final Object date, final String format, final Kind formatKind, final String fromTimeZone,
			final String toTimeZone) {
		this.date = Expression.of(date);
		this.fromTimeZone = fromTimeZone;
		this.toTimeZone = toTimeZone;
		setFormat(format, formatKind);
		typed(ExpressionType.Type.STRING);
	}

	/**
	 * Constructor In this case, we do not know the format timezone, UTC by default
	 *
	 * @param date
	 * @param format
	 * @param formatKind
	 * @param toTimeZone
	 */
	public FormatDate(final Object date, final String format, final Kind formatKind, final String toTimeZone) {
		this.date = Expression.of(date);
		this.toTimeZone = toTimeZone;
		setFormat(format, formatKind);
		typed(ExpressionType.Type.STRING);
	}

	public String getFormat() {
		// Always the Java-pattern form, whichever kind was given.
		return format;
	}

	public String getStrftimeFormat() {
		String result = format;
		// Walked in reverse so that yyyy turns back into %Y before yy is tried; forward order
		// would give %y%y for a four-digit year. Example: dd/MM/yyyy HH:mm becomes %d/%m/%Y %H:%M.
		List<Map.Entry<String, String>> l = new ArrayList(strftimeToJavaFormatMap.entrySet());
		Collections.reverse(l);
		for (Map.Entry<String, String> entry : l) {
			result = result.replace(entry.getValue(), entry.getKey());
		}
		return result;
	}

	private void setFormat(String format, Kind formatKind) {
		// Only STRFTIME patterns are converted; any other kind, JAVA included, is stored
		// unchanged.
		if (formatKind == Kind.STRFTIME) {
			this.format = convertFormat(format);
			if (this.format == null) {
				this.format = format;
			}
		} else {
			this.format = format;
		}
	}

	private String convertFormat(String format) {
		String result = format;
		// Every occurrence of each token is replaced: %d/%m/%Y %H:%M gives dd/MM/yyyy HH:mm. A
		// directive not in the map, such as %j, passes through unchanged.
		for (Map.Entry<String, String> entry : strftimeToJavaFormatMap.entrySet()) {
			result = result.replace(entry.getKey(), entry.getValue());
		}
		return result;
	}

	public Expression getDate() {
		return date;
	}

	public String getFromTimeZone() {
		return fromTimeZone;
	}

	public String getToTimeZone() {
		return toTimeZone;
	}

	@Override
	public StringBuffer accept(final Visitor visitor) {
		return visitor.visit(this);
	}
}
