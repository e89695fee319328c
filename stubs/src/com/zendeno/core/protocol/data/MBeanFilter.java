// Stand-in for the profiler host's MBean snapshot request (the host can't be had): which MBeans to
// take - all, or those whose object name one of the inclusion expressions finds.
package com.zendeno.core.protocol.data;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MBeanFilter {
    private final boolean withValues;
    private final Matcher[] inclusionExpressions;

    public MBeanFilter(boolean withValues, Matcher[] inclusionExpressions) {
        this.withValues = withValues;
        this.inclusionExpressions = inclusionExpressions;
    }

    public boolean withValues() {
        return withValues;
    }

    /** The inclusion patterns, null for all MBeans. */
    public List<Pattern> patterns() {
        if (inclusionExpressions == null) {
            return null;
        }
        List<Pattern> patterns = new ArrayList<>();
        for (Matcher m : inclusionExpressions) {
            patterns.add(m.pattern());
        }
        return patterns;
    }
}
