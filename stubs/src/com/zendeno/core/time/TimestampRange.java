// Stand-in for the profiler host's recorded range of a snapshot (the host can't be had): its start
// and end (epoch microseconds) and the entries (back trace ids) recorded in it.
package com.zendeno.core.time;

import java.util.function.IntFunction;

public class TimestampRange {
    private final long startTime;
    private final long endTime;
    private final IntFunction<Object> entries;

    public TimestampRange(long startTime, long endTime, IntFunction<Object> entries) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.entries = entries;
    }

    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }

    /** The entry recorded under id, null when the snapshot holds none. */
    public Object findEntry(int id) {
        return entries.apply(id);
    }
}
