// Stand-in for the host's recording configuration (the host can't be had): one package filter entry.
package com.zendeno.config.filters;

public class FilterEntry {
    private final FilterType type;
    private final String value;

    public FilterEntry(FilterType type, String value) {
        this.type = type;
        this.value = value;
    }

    public FilterType getType() { return type; }
    public String getValue() { return value; }

    /** Whether [className] falls under this entry's package or class prefix. */
    public boolean matches(String className) {
        return className.equals(value) || className.startsWith(value.endsWith(".") ? value : value + ".");
    }
}
