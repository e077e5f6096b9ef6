/*
 * Static factories for date expression nodes. They extract one calendar part, format a date with
 * optional time zones, measure the span between two dates, or add an amount to a date. Every
 * method returns a new node and keeps no state, so results can be nested inside the other builder
 * helpers.
 */
package fr.renrotor.fnh.querybuilder;

import fr.renrotor.fnh.querybuilder.nodes.DateDuration;
import fr.renrotor.fnh.querybuilder.nodes.DateSubPart;
import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.FormatDate;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.DateAddOperator;

/**
 * This class contains helpers to create date expressions
 */
public class DateExpressions {


  /**
   * The eight part extractors differ only in the DateSubPart.Kind they pass. The same enum also
   * selects the unit for dateDuration and add below.
   */
  public static Expression year(Expression date) {
    return new DateSubPart(date, DateSubPart.Kind.YEAR);
  }

  public static Expression month(Expression date) {
    return new DateSubPart(date, DateSubPart.Kind.MONTH);
  }

  public static Expression day(Expression date) {
    return new DateSubPart(date, DateSubPart.Kind.DAY);
  }

  public static Expression week(Expression date) {
    return new DateSubPart(date, DateSubPart.Kind.WEEK);
  }

  public static Expression weekday(Expression date) {
    return new DateSubPart(date, DateSubPart.Kind.WEEKDAY);
  }

  public static Expression hour(Expression date) {
    return new DateSubPart(date, DateSubPart.Kind.HOUR);
  }

  public static Expression minute(Expression date) {
    return new DateSubPart(date, DateSubPart.Kind.MINUTE);
  }

  public static Expression second(Expression date) {
    return new DateSubPart(date, DateSubPart.Kind.SECOND);
  }

  /**
   * Each formatDate overload forwards its arguments unchanged to the FormatDate constructor of the
   * same shape, so which one runs depends only on argument count and static types.
   */
  public static Expression formatDate(Object date, String dateFormat, FormatDate.Kind type) {
    return new FormatDate(date, dateFormat, type);
  }

  public static Expression formatDate(Object date, String dateFormat, FormatDate.Kind type, String fromTimeZone, String toTimeZone) {
    return new FormatDate(date, dateFormat, type, fromTimeZone, toTimeZone);
  }

  public static Expression formatDate(Object date, String dateFormat, FormatDate.Kind type, String toTimeZone) {
    return new FormatDate(date, dateFormat, type, toTimeZone);
  }

  public static Expression formatDate(Object date, String dateFormat) {
    return new FormatDate(date, dateFormat);
  }

  public static Expression formatDate(Object date, String dateFormat, String fromTimeZone, String toTimeZone) {
    return new FormatDate(date, dateFormat, fromTimeZone, toTimeZone);
  }

  /**
   * Unlike the other overloads, this one types date as String. A call with three String arguments
   * therefore resolves here, and the last argument is the target time zone.
   */
  public static Expression formatDate(String date, String dateFormat, String toTimeZone) {
    return new FormatDate(date, dateFormat, toTimeZone);
  }

  /**
   * Both dates are typed as String here. The two-argument form passes no unit, while the
   * three-argument form passes a DateSubPart.Kind to DateDuration.
   */
  public static Expression dateDuration(String date1, String date2) {
    return new DateDuration(date1, date2);
  }

  public static Expression dateDuration(String date1, String date2, DateSubPart.Kind datePart) {
    return new DateDuration(date1, date2, datePart);
  }

  /**
   * The unit is a DateSubPart.Kind, e.g. add(d, 3, DateSubPart.Kind.MONTH). The three-argument
   * shape sets it apart from the two-operand NumberExpressions.add.
   */
  public static Expression add(Object date, Object number, DateSubPart.Kind part) {
    return new DateAddOperator(date, number, part);
  }
}
