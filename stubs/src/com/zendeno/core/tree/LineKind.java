// Stand-in for the profiler host's line kind (the host can't be had): the kind of a call tree node's
// line code; negative codes are synthetic (exceptional runs, stitched frames).
package com.zendeno.core.tree;

public enum LineKind {
    DEFAULT,
    SYNTHETIC;

    public static LineKind of(short lineNumber) {
        return lineNumber < 0 ? SYNTHETIC : DEFAULT;
    }

    public static LineKind fromLineNumber(short lineNumber) {
        return of(lineNumber);
    }
}
