// Stand-in for the profiler host's thread dump reply (the host can't be had): the thread dumps the
// agent holds for the session, the one just taken last.
package com.zendeno.core.comm.responses;

import com.zendeno.core.threads.ThreadDump;

import java.util.List;

public final class ThreadDumpInfo {
    private final List<ThreadDump> threadDumps;

    public ThreadDumpInfo(List<ThreadDump> threadDumps) {
        this.threadDumps = threadDumps;
    }

    public List<ThreadDump> getThreadDumps() {
        return threadDumps;
    }
}
