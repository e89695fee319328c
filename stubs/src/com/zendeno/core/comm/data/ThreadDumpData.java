// Stand-in for the profiler host's thread dump answer (the host can't be had): the thread
// snapshots of a snapshot.
package com.zendeno.core.comm.data;

import java.util.List;

public class ThreadDumpData {
    private final List<?> threads;

    public ThreadDumpData(List<?> threads) {
        this.threads = threads;
    }

    public List<?> getThreads() {
        return threads;
    }
}
