// Stand-in for the host's recording configuration (the host can't be had): how a package filter entry is read.
// An entry starting with '+' is included, with '-' excluded; without a prefix it is a plain
// (included) entry. PLAIN has no prefix character and is never matched by prefix.
package com.zendeno.config.filters;

public enum FilterType {
    INCLUDE("+"),
    EXCLUDE("-"),
    /** The default excludes of the profiler (library packages). */
    STANDARD("\u0000"),
    PLAIN("\u0000");

    private final String prefix;

    FilterType(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
