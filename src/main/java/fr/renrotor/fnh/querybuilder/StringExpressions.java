/*
 * Static factory methods that turn plain arguments into string-related expression nodes for the
 * query builder. They cover matching operators, length, substring, locate, case conversion,
 * replace, trim, regular-expression functions and collation wrappers. Each method builds exactly
 * one node and returns it as an Expression, so calls nest freely, for example upper(trim(col)) or
 * match(lower(a), b). Some methods pass their arguments through Expression.of first, while others
 * hand the raw Object straight to the node constructor. No state is kept between calls, so the
 * methods can be called in any order.
 */
package fr.renrotor.fnh.querybuilder;

import fr.renrotor.fnh.querybuilder.nodes.Collate;
import fr.renrotor.fnh.querybuilder.nodes.CollateMatch;
import fr.renrotor.fnh.querybuilder.nodes.Expression;
import fr.renrotor.fnh.querybuilder.nodes.Length;
import fr.renrotor.fnh.querybuilder.nodes.Locate;
import fr.renrotor.fnh.querybuilder.nodes.Lower;
import fr.renrotor.fnh.querybuilder.nodes.RegexInstrFunction;
import fr.renrotor.fnh.querybuilder.nodes.RegexReplaceFunction;
import fr.renrotor.fnh.querybuilder.nodes.RegexSubStrFunction;
import fr.renrotor.fnh.querybuilder.nodes.Replace;
import fr.renrotor.fnh.querybuilder.nodes.Substring;
import fr.renrotor.fnh.querybuilder.nodes.Trim;
import fr.renrotor.fnh.querybuilder.nodes.Upper;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.MatchOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.NotMatchOperator;
import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.RegexMatchOperator;

public class StringExpressions {

    /**
     * Binary MATCH operator
     */
    public static Expression match(Object left, Object right) {
        // Left and right reach MatchOperator unconverted, and the node is returned exactly as
        // constructed.
        return new MatchOperator(left, right);
    }

    /**
     * Binary NOT MATCH operator
     */
    public static Expression notMatch(Object left, Object right) {
        // Mirrors match but builds NotMatchOperator, so switching between the two changes only the
        // node class the visitor receives.
        return new NotMatchOperator(left, right);
    }

    /**
     * Length() function
     */
    public static Expression length(Object node) {
        // The argument is converted with Expression.of before Length is built, so Length always
        // holds an Expression. present relies on this method to build its length test.
        return new Length(Expression.of(node));
    }

    /**
     * Substring() function
     */
    public static Expression substring(Object node, Object startIndex, Object length) {
        // This form keeps an explicit length. The two-argument overload below leaves length out of
        // the node entirely, so the substring runs from startIndex.
        return new Substring(node, startIndex, length);
    }

    /**
     * Substring() function
     */
    public static Expression substring(Object node, Object startIndex) {
        return new Substring(node, startIndex);
    }

    /**
     * True when the value equals null or has a length greater than 0.
     */
    public static Expression present(Object node) {
        // The node is converted once, and the same Expression e is used in both branches, so the
        // null test and the length test refer to one tree.
        Expression e = Expression.of(node);
        // Builds OR(e equals null, LENGTH(e) > 0). For a value "abc" the length is 3, so the
        // second branch holds. For a non-null value of length 0, both branches fail.
        return BooleanExpressions.or(e.eq(null), NumberExpressions.gt(length(e), 0));
    }

    /**
     * The three locate overloads differ only in how many optional arguments reach Locate: none,
     * startIndex, or startIndex plus occurence. In every form the text searched for comes first,
     * and the string searched in comes second.
     */
    public static Expression locate(Object substring, Object string, Object startIndex) {
        return new Locate(substring, string, startIndex);
    }

    public static Expression locate(Object substring, Object string) {
        return new Locate(substring, string);
    }

    /**
     * LOCATE function
     *
     * @param occurence  the wanted occurence in the string
     */
    public static Expression locate(Object substring, Object string, Object startIndex, Object occurence) {
        return new Locate(substring, string, startIndex, occurence);
    }

    public static Expression upper(Object string) {
        return new Upper(string);
    }

    public static Expression lower(Object string) {
        return new Lower(string);
    }

    /**
     * Argument order is source string, then the text to find, then its replacement.
     */
    public static Expression replace(Object string, Object oldString, Object newString) {
        return new Replace(string, oldString, newString);
    }

    public static Expression trim(Object expression) {
        return new Trim(expression);
    }

    public static Expression regexpMatch(Object left, Object regex) {
        return new RegexMatchOperator(left, regex);
    }

    /**
     * This overload accepts any Object as replacement. Once start is given, replacement must be a
     * String and start and matchOccurance must be ints. The six-argument form also narrows pattern
     * to String and adds matchType.
     */
    public static Expression regexReplace(Object string, Object pattern, Object replacement) {
        return new RegexReplaceFunction(string, pattern, replacement);
    }

    public static Expression regexReplace(Object string, Object pattern, String replacement, int start) {
        return new RegexReplaceFunction(string, pattern, replacement, start);
    }

    public static Expression regexReplace(Object string, Object pattern, String replacement, int start, int matchOccurance) {
        return new RegexReplaceFunction(string, pattern, replacement, start, matchOccurance);
    }

    public static Expression regexReplace(Object string, String pattern, String replacement, int start, int matchOccurance, int matchType) {
        return new RegexReplaceFunction(string, pattern, replacement, start, matchOccurance, matchType);
    }

    /**
     * The regexSubStr overloads follow the same ladder as regexReplace: pattern, then start, then
     * matchOccurance, then matchType. Pattern is narrowed to String only in the last form.
     */
    public static Expression regexSubStr(Object string, Object pattern) {
        return new RegexSubStrFunction(string, pattern);
    }

    public static Expression regexSubStr(Object string, Object pattern, int start) {
        return new RegexSubStrFunction(string, pattern, start);
    }

    public static Expression regexSubStr(Object string, Object pattern, int start, int matchOccurance) {
        return new RegexSubStrFunction(string, pattern, start, matchOccurance);
    }

    public static Expression regexSubStr(Object string, String pattern, int start, int matchOccurance, int matchType) {
        return new RegexSubStrFunction(string, pattern, start, matchOccurance, matchType);
    }

    /**
     * regexInstr follows the same ladder, with a RegexInstrFunction.RETURN_OPTION inserted between
     * matchOccurance and matchType.
     */
    public static Expression regexInstr(Object string, Object pattern) {
        return new RegexInstrFunction(string, pattern);
    }

    public static Expression regexInstr(Object string, Object pattern, int start) {
        return new RegexInstrFunction(string, pattern, start);
    }

    public static Expression regexInstr(Object string, Object pattern, int start, int matchOccurance) {
        return new RegexInstrFunction(string, pattern, start, matchOccurance);
    }

    public static Expression regexInstr(Object string, Object pattern, int start, int matchOccurance, RegexInstrFunction.RETURN_OPTION returnOption) {
        return new RegexInstrFunction(string, pattern, start, matchOccurance, returnOption);
    }

    public static Expression regexInstr(Object string, String pattern, int start, int matchOccurance, RegexInstrFunction.RETURN_OPTION returnOption, int matchType) {
        return new RegexInstrFunction(string, pattern, start, matchOccurance, returnOption, matchType);
    }

    /**
     * The node is converted with Expression.of here, so Collate always receives an Expression,
     * unlike CollateMatch, which converts its operands itself.
     */
    public static Expression collate(Object node, boolean ci, boolean ai) {
        return new Collate(Expression.of(node), ci, ai);
    }

    public static Expression collate(Object node, boolean ci, boolean ai, String charset) {
        return new Collate(Expression.of(node), ci, ai, charset);
    }

    /**
     * Passing an explicit collation name leaves ci and ai at their false defaults inside Collate.
     */
    public static Expression collate(Object node, String collation) {
        return new Collate(Expression.of(node), collation);
    }

    /**
     * The shortcuts collateCiAi, collateCi, collateAi and collateCsAs fix (ci, ai) as (true,
     * true), (true, false), (false, true) and (false, false). Each one has a charset overload.
     */
    public static Expression collateCiAi(Object node) {
        return new Collate(Expression.of(node), true, true);
    }

    public static Expression collateCiAi(Object node, String charset) {
        return new Collate(Expression.of(node), true, true, charset);
    }

    public static Expression collateCi(Object node) {
        return new Collate(Expression.of(node), true, false);
    }

    public static Expression collateCi(Object node, String charset) {
        return new Collate(Expression.of(node), true, false, charset);
    }

    public static Expression collateAi(Object node) {
        return new Collate(Expression.of(node), false, true);
    }

    public static Expression collateAi(Object node, String charset) {
        return new Collate(Expression.of(node), false, true, charset);
    }

    public static Expression collateCsAs(Object node) {
        return new Collate(Expression.of(node), false, false);
    }

    public static Expression collateCsAs(Object node, String charset) {
        return new Collate(Expression.of(node), false, false, charset);
    }

    /**
     * Left and right are passed as raw Objects, and CollateMatch converts both with Expression.of.
     */
    public static Expression collateMatch(Object left, Object right, boolean ci, boolean ai) {
        return new CollateMatch(left, right, ci, ai);
    }

    public static Expression collateMatch(Object left, Object right, boolean ci, boolean ai, String charset) {
        return new CollateMatch(left, right, ci, ai, charset);
    }

    /**
     * The collateMatch shortcuts use the same flag pairs as the collate shortcuts, for example
     * CiAi as (true, true) and CsAs as (false, false).
     */
    public static Expression collateMatchCiAi(Object left, Object right) {
        return new CollateMatch(left, right, true, true);
    }

    public static Expression collateMatchCiAi(Object left, Object right, String charset) {
        return new CollateMatch(left, right, true, true, charset);
    }

    public static Expression collateMatchCi(Object left, Object right) {
        return new CollateMatch(left, right, true, false);
    }

    public static Expression collateMatchCi(Object left, Object right, String charset) {
        return new CollateMatch(left, right, true, false, charset);
    }

    public static Expression collateMatchAi(Object left, Object right) {
        return new CollateMatch(left, right, false, true);
    }

    public static Expression collateMatchAi(Object left, Object right, String charset) {
        return new CollateMatch(left, right, false, true, charset);
    }

    public static Expression collateMatchCsAs(Object left, Object right) {
        return new CollateMatch(left, right, false, false);
    }

    public static Expression collateMatchCsAs(Object left, Object right, String charset) {
        return new CollateMatch(left, right, false, false, charset);
    }
}
