// Stand-in for the profiler host's text filter (the host can't be had): matches class names against
// a filter text. EXACT mode accepts the name itself and the classes of a package or class prefix
// ("com.foo" accepts "com.foo.Bar" and "com.foo.Bar$Inner"); WILDCARD mode takes * and ?; a comma
// separates alternatives. DEFAULT accepts everything.
package com.zendeno.core.calltree;

import com.ejt.framework.text.MatchOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TextFilter {
    public static final TextFilter DEFAULT = new TextFilter("", new MatchOptions());

    private final String text;
    private final MatchOptions options;
    private final List<Pattern> patterns = new ArrayList<>();

    public TextFilter(String text, MatchOptions options) {
        this.text = text == null ? "" : text.trim();
        this.options = options;
        int flags = options.isIgnoreCase() ? Pattern.CASE_INSENSITIVE : 0;
        for (String part : this.text.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) continue;
            String regex;
            if (options.getMode() == MatchOptions.MatchMode.WILDCARD) {
                StringBuilder sb = new StringBuilder();
                for (char c : p.toCharArray()) {
                    if (c == '*') sb.append(".*");
                    else if (c == '?') sb.append('.');
                    else sb.append(Pattern.quote(String.valueOf(c)));
                }
                regex = sb.toString();
            } else if (options.getMode() == MatchOptions.MatchMode.EXACT) {
                regex = Pattern.quote(p) + "([.$].*)?";
            } else {
                regex = ".*" + Pattern.quote(p) + ".*";
            }
            patterns.add(Pattern.compile(regex, flags));
        }
    }

    public boolean isEmpty() {
        return patterns.isEmpty();
    }

    public boolean matches(String value) {
        if (patterns.isEmpty()) return true;
        if (value == null) return false;
        for (Pattern p : patterns) {
            if (p.matcher(value).matches()) return true;
        }
        return false;
    }

    public String getText() {
        return text;
    }
}
