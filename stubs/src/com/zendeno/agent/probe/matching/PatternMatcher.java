// Stand-in for the profiler host's probe payload matcher (the host can't be had): matches payload
// descriptions (SQL statements, URLs, ...) against a user pattern.
package com.zendeno.agent.probe.matching;

import java.util.regex.Pattern;

public class PatternMatcher {
    private final String pattern;
    private final boolean ignoreCase;
    private final PatternStyle style;
    private final boolean wholeValue;
    private Pattern compiled;

    /**
     * @param ignoreCase  match without regard to case
     * @param wholeValue  the pattern must match the whole description; otherwise a match anywhere
     *                    in it (contains) is enough
     */
    public PatternMatcher(String pattern, boolean ignoreCase, PatternStyle style, boolean wholeValue) {
        this.pattern = pattern;
        this.ignoreCase = ignoreCase;
        this.style = style;
        this.wholeValue = wholeValue;
    }

    public PatternMatcher compile() {
        String regex;
        if (style == PatternStyle.REGEX) {
            regex = pattern;
        } else {
            StringBuilder sb = new StringBuilder();
            StringBuilder literal = new StringBuilder();
            for (char c : pattern.toCharArray()) {
                if (c == '*' || c == '?') {
                    if (literal.length() > 0) { sb.append(Pattern.quote(literal.toString())); literal.setLength(0); }
                    sb.append(c == '*' ? ".*" : ".");
                } else {
                    literal.append(c);
                }
            }
            if (literal.length() > 0) sb.append(Pattern.quote(literal.toString()));
            regex = sb.toString();
        }
        compiled = Pattern.compile(regex, (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0) | Pattern.DOTALL);
        return this;
    }

    public boolean matches(String value) {
        if (value == null) return false;
        if (compiled == null) compile();
        return wholeValue ? compiled.matcher(value).matches() : compiled.matcher(value).find();
    }

    public String getPattern() { return pattern; }
}
