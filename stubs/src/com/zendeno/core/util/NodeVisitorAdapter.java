// Stand-in for the profiler host's tree visitor (the host can't be had): called before and after the
// children of each node.
package com.zendeno.core.util;

public abstract class NodeVisitorAdapter<T> {
    /** Returns false to skip the children of [node]. */
    public boolean preVisit(T node) {
        return true;
    }

    public void postVisit(T node) {
    }
}
