/*
 * Stand-in for the maker's separate StringScanner library, which no registry serves. It holds only
 * what ToSqlVisitor.visit(SqlTemplate) calls: a cursor over a string that matches regular
 * expressions at its current position.
 */
package fr.renrotor.stringscanner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringScanner {

    private final String text;
    private int position = 0;
    private String matched;
    private List<String> captures = new ArrayList<>();

    public StringScanner(String text) {
        this.text = text;
    }

    /**
     * Whether the whole text has been scanned.
     */
    public boolean isEos() {
        return position >= text.length();
    }

    /**
     * Matches the pattern at the current position only. On a match, returns the matched text and
     * moves past it; otherwise returns null and stays.
     */
    public String scan(String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text).region(position, text.length());
        if (!matcher.lookingAt()) {
            return null;
        }
        matched = matcher.group();
        captures = new ArrayList<>();
        for (int i = 1; i <= matcher.groupCount(); i++) {
            captures.add(matcher.group(i));
        }
        position = matcher.end();
        return matched;
    }

    /**
     * The groups of the last match, the first group at index 0.
     */
    public List<String> captures() {
        return captures;
    }

    /**
     * The text of the last match.
     */
    public String matched() {
        return matched;
    }
}
