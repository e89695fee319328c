// Stand-in for the profiler host's probe pattern styles (the host can't be had): how a payload
// pattern is read by PatternMatcher.
package com.zendeno.agent.probe.matching;

public enum PatternStyle {
    /** Plain text with '*' (any run of characters) and '?' (one character) wildcards. */
    STANDARD,
    /** A java.util.regex pattern. */
    REGEX
}
