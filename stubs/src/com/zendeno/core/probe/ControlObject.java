// Stand-in for the profiler host's probe control object (the host can't be had): a resource a probe
// tracks between open and close (a connection, file, socket, process), with its additional column
// values and the counters of the events recorded on it, one slot per sum name.
package com.zendeno.core.probe;

import java.util.Collections;
import java.util.List;

public class ControlObject {
    /** Event count, summed duration (microseconds) and summed throughput of one counter slot. */
    public static class Counters {
        private long count;
        private long time;
        private long throughput;

        public void add(long time, long throughput) {
            this.count++;
            this.time += time;
            this.throughput += throughput;
        }

        public long getCount() { return count; }
        public long getTime() { return time; }
        public long getThroughput() { return throughput; }
    }

    private final int id;
    private final String name;
    private final long openTime;
    private final long closeTime;
    private final List<Object> additionalData;
    private final int sumNameIndex;
    private final Counters[] counters;

    /** [closeTime] is Long.MIN_VALUE for an object that is still open. */
    public ControlObject(int id, String name, long openTime, long closeTime, List<Object> additionalData,
                         int sumNameIndex, int counterSlots) {
        this.id = id;
        this.name = name;
        this.openTime = openTime;
        this.closeTime = closeTime;
        this.additionalData = additionalData == null ? Collections.emptyList() : additionalData;
        this.sumNameIndex = sumNameIndex;
        this.counters = new Counters[Math.max(1, counterSlots)];
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public long getOpenTime() { return openTime; }
    public long getCloseTime() { return closeTime; }
    public boolean isClosed() { return closeTime != Long.MIN_VALUE; }

    public Object getAdditionalData(int i) {
        return i >= 0 && i < additionalData.size() ? additionalData.get(i) : null;
    }

    /** The sum name (type) of the object, -1 for none. */
    public int getSumNameIndex() { return sumNameIndex; }

    /** The counters of slot i, null when nothing was counted there. */
    public Counters getCounters(int i) {
        return i >= 0 && i < counters.length ? counters[i] : null;
    }

    /** Counts one event in slot i (slot 0 when i is out of range). */
    public void count(int i, long time, long throughput) {
        int slot = i >= 0 && i < counters.length ? i : 0;
        if (counters[slot] == null) {
            counters[slot] = new Counters();
        }
        counters[slot].add(time, throughput);
    }
}
