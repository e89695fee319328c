// Stand-in for the profiler host's per-thread breakdown (the host can't be had): the value of one
// call tree node split by thread; the thread times add up to totalTime.
package com.zendeno.core.analysis.threads;

import java.util.List;

public class ThreadBreakdown {
    private final long totalTime;
    private final List<ThreadTime> threads;

    public ThreadBreakdown(List<ThreadTime> threads) {
        this.threads = threads;
        long sum = 0;
        for (ThreadTime t : threads) sum += t.getTime();
        this.totalTime = sum;
    }

    public long getTotalTime() { return totalTime; }
    public List<ThreadTime> getThreads() { return threads; }

    public static class ThreadTime {
        private final long threadId;
        private final long time;

        public ThreadTime(long threadId, long time) {
            this.threadId = threadId;
            this.time = time;
        }

        public long getThreadId() { return threadId; }
        public long getTime() { return time; }
    }
}
