// Stand-in for the profiler host's heap engine (the host can't be had): a display name, here only as plain text.
package com.zendeno.core.model;

public class StyledName {
    private final String text;

    public StyledName(String text) { this.text = text; }

    public String plainText() { return text; }

    @Override
    public String toString() { return text; }
}
