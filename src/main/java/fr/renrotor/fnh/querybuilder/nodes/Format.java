/*
 * Represents formatting a numeric expression as text with a printf-like pattern. The constructor
 * parses the pattern once into prefix, flags, width, precision, conversion letter and suffix, and
 * marks e and E as scientific, so visitors read those parts rather than the raw string. The node
 * is typed STRING, and its locale defaults to the JVM default.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Format extends Expression {

	private Expression number;

	private String format;

	/**
	 * Stays null until setAttributesFromFormat fills in Locale.getDefault().toString(), such as
	 * fr_FR.
	 */
	private String locale = null;

	private String prefix;

	private String flags;

	private int width;

	private int precision;

	private String type;

	private boolean scientific = false;

	private String suffix;

	/**
	 * Constructor
	 * <p>
	 * Convert number into a string according to given format.
	 * </p>
	 * <p>
	 * Format string with %[mapping-key]number_conversion
	 * </p>
	 * <p>
	 * <b>%</b> character at the beginning
	 * </p>
	 * <p>
	 * Optional mapping-key (not supported for the moment)
	 * </p>
	 * <p>
	 * Number conversion : <b>e,E,f,g,G</b>
	 * </p>
	 * <p>
	 * Argument for the conversion should be a number
	 * </p>
	 * 
	 * @param number
	 * @param format
	 */

	public Format(final Object number, final String format) {
		this.number = Expression.of(number);
		this.format = format;
		this.setAttributesFromFormat();
		typed(ExpressionType.Type.STRING);
	}

	/**
	 * @param number
	 * @param format
	 * @param locale
	 */
	public Format(final Object number, final String format, final String locale) {
		this.number = Expression.of(number);
		this.format = format;
		// The locale must be set before parsing, because parsing fills it only when it is null.
		this.locale = locale;
		this.setAttributesFromFormat();

		typed(ExpressionType.Type.STRING);
	}

	@Override
	public StringBuffer accept(final Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * Set attributes depending on the given format
	 * 
	 * @throws IllegalArgumentException
	 */
	private void setAttributesFromFormat() throws IllegalArgumentException {
		// The greedy prefix makes the last % that fits the shape the parsed one. Example "Total:
		// %+08.2f EUR": prefix "Total: ", flags "+0", width 8, precision 2, type f, suffix " EUR".
		// Width is either one digit from 1 to 9 or two or more digits not starting with 0.
		Pattern pattern = Pattern.compile("^(.*)%([ #+\\-0]*)([1-9][0-9]+|[1-9]?)[.]?([0-9]*)([a-zA-Z])(.*)$");
		Matcher matcher = pattern.matcher(format);
		// A format with no % followed by a conversion letter is rejected; any letter is accepted,
		// not only e, E, f, g or G.
		if (!matcher.find()) {
			throw new IllegalArgumentException("Wrong Format");
		}

		// matches() is stricter than find(), because $ can match before a trailing line
		// terminator; such a format passes find but not matches and leaves these fields at their
		// defaults.
		if (matcher.matches()) {

			this.prefix = matcher.group(1);
			this.flags = matcher.group(2);
			// A missing width gives 0 and a missing precision gives 6: "%f" yields width 0 and
			// precision 6.
			this.width = (!matcher.group(3).isEmpty()) ? Integer.parseInt(matcher.group(3)) : 0;
			this.precision = !matcher.group(4).isEmpty() ? Integer.parseInt(matcher.group(4)) : 6;
			this.type = matcher.group(5);
			this.scientific = matcher.group(5).equals("e") || matcher.group(5).equals("E");
			this.suffix = matcher.group(6);
		}

		if (this.locale == null) {
			this.locale = Locale.getDefault().toString();
		}

	}

	public Expression getNumber() {
		return number;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getFormatType() {
		return type;
	}

	public int getPrecision() {
		return precision;
	}

	public int getWidth() {
		return width;
	}

	public String getFlags() {
		return flags;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getLocale() {
		return locale;
	}

	public boolean getScientific() {
		return scientific;
	}

	public String getFormat() {
		return format;
	}

}
