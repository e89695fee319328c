// Stand-in for the profiler host's stack group of a thread dump tree (the host can't be had): threads
// with identical stacks; the first is the representative.
package com.zendeno.core.i.b;

import java.util.List;

public class StackGroupNode implements DumpNode {
    private final List<ThreadEntry> threads;

    public StackGroupNode(List<ThreadEntry> threads) {
        this.threads = threads;
    }

    public int getCount() {
        return threads.size();
    }

    public List<ThreadEntry> getThreads() {
        return threads;
    }

    public ThreadEntry getRepresentative() {
        return threads.get(0);
    }
}
