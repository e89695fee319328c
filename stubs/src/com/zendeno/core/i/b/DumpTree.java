// Stand-in for the profiler host's grouped thread dump (the host can't be had): the top nodes of a
// dump and its counts.
package com.zendeno.core.i.b;

import java.util.List;

public class DumpTree {
    private final List<DumpNode> children;
    private final boolean virtual;
    private final int threadCount;
    private final int groupCount;
    private final int skippedThreads;

    public DumpTree(List<DumpNode> children, boolean virtual, int threadCount, int groupCount, int skippedThreads) {
        this.children = children;
        this.virtual = virtual;
        this.threadCount = threadCount;
        this.groupCount = groupCount;
        this.skippedThreads = skippedThreads;
    }

    public List<DumpNode> getChildren() {
        return children;
    }

    /** Whether the dump holds virtual threads. */
    public boolean isVirtual() {
        return virtual;
    }

    public int getThreadCount() {
        return threadCount;
    }

    /** The number of groups of two or more threads with identical stacks. */
    public int getGroupCount() {
        return groupCount;
    }

    public int getSkippedThreads() {
        return skippedThreads;
    }
}
