// Stand-in for the host framework's text pattern compiler (the host can't be had): turns a search
// text and its match options (contains, starts with, ends with, equals, wildcard, regex; case) into
// regex matchers, and tests a text against them.
package com.ejt.framework.util;

import com.ejt.framework.text.MatchOptions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class PatternCompiler {
    private PatternCompiler() {
    }

    /** The matchers for [text], null when it is not a valid pattern (an invalid regex). */
    public static Matcher[] compile(String text, MatchOptions options) {
        if (text == null) {
            return null;
        }
        MatchOptions.MatchMode mode = options.getMode();
        String quoted = Pattern.quote(text);
        String regex;
        switch (mode) {
            case STARTS_WITH: regex = "^" + quoted; break;
            case ENDS_WITH: regex = quoted + "$"; break;
            case EQUALS:
            case EXACT: regex = "^" + quoted + "$"; break;
            case WILDCARD: regex = "^" + wildcardRegex(text) + "$"; break;
            case REGEX: regex = text; break;
            case CONTAINS:
            default: regex = quoted;
        }
        if (options.isWholeWord()) {
            regex = "\\b(?:" + regex + ")\\b";
        }
        int flags = options.isIgnoreCase() ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
        try {
            return new Matcher[]{Pattern.compile(regex, flags | Pattern.DOTALL).matcher("")};
        } catch (PatternSyntaxException e) {
            return null;
        }
    }

    /** True when any matcher finds its pattern in [text]; a null text never matches. */
    public static boolean matches(String text, Matcher[] matchers) {
        if (text == null || matchers == null) {
            return false;
        }
        for (Matcher matcher : matchers) {
            if (matcher.reset(text).find()) {
                return true;
            }
        }
        return false;
    }

    private static String wildcardRegex(String text) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return regex.toString();
    }
}
