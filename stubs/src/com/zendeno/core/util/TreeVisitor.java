// Stand-in for the profiler host's tree visitor (the host can't be had): callbacks of a depth-first
// tree traversal.
package com.zendeno.core.util;

public interface TreeVisitor<N> {
    /** Called before the children; false skips them. */
    boolean preVisit(N node);

    void postVisit(N node);

    /** True ends the traversal. */
    boolean isDone();

    /** True removes the node from its parent after its visit. */
    boolean postVisitShouldRemove(N node);
}
