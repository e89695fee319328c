// Stand-in for the profiler host's thread dump (the host can't be had): one thread dump of a
// snapshot with its time (epoch microseconds), label and threads.
package com.zendeno.core.i;

import com.zendeno.core.i.b.ThreadEntry;

import java.util.List;

public class DumpHeader {
    private final long timeMicros;
    private String label;
    private final List<ThreadEntry> threads;
    private final int skippedThreads;

    public DumpHeader(long timeMicros, String label, List<ThreadEntry> threads, int skippedThreads) {
        this.timeMicros = timeMicros;
        this.label = label;
        this.threads = threads;
        this.skippedThreads = skippedThreads;
    }

    public long getTimeMicros() {
        return timeMicros;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<ThreadEntry> getThreads() {
        return threads;
    }

    /** Threads of the dump that are no Java threads (VM-internal threads without a Java state). */
    public int getSkippedThreads() {
        return skippedThreads;
    }
}
