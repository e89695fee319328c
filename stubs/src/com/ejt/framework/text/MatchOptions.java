// Stand-in for the host framework's text match options (the host can't be had): case sensitivity,
// whole-word matching and exact, wildcard or substring mode.
package com.ejt.framework.text;

public class MatchOptions {
    public enum MatchMode { EXACT, WILDCARD, CONTAINS, STARTS_WITH, ENDS_WITH, EQUALS, REGEX }

    private boolean ignoreCase;
    private boolean wholeWord;
    private MatchMode mode = MatchMode.CONTAINS;

    public MatchOptions ignoreCase(boolean ignoreCase) { this.ignoreCase = ignoreCase; return this; }
    public MatchOptions caseSensitive(boolean caseSensitive) { this.ignoreCase = !caseSensitive; return this; }
    public MatchOptions wholeWord(boolean wholeWord) { this.wholeWord = wholeWord; return this; }
    public MatchOptions mode(MatchMode mode) { this.mode = mode; return this; }
    public boolean isIgnoreCase() { return ignoreCase; }
    public boolean isWholeWord() { return wholeWord; }
    public MatchMode getMode() { return mode; }
}
