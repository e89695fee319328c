// Stand-in for the profiler host's payload event (the host can't be had): the payloads of one call
// tree node with the same description (an SQL statement, a URL, ...), with a time and a count per
// metric id.
package com.zendeno.agent.probe.payload;

import java.util.HashMap;
import java.util.Map;

public class PayloadEvent {
    private final String description;
    private final Map<Integer, long[]> values = new HashMap<>();

    public PayloadEvent(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public long getTime(int metricId) {
        long[] v = values.get(metricId);
        return v == null ? 0L : v[0];
    }

    public long getCount(int metricId) {
        long[] v = values.get(metricId);
        return v == null ? 0L : v[1];
    }

    /** Adds [time] and [count] to the values of [metricId]. */
    public void add(int metricId, long time, long count) {
        long[] v = values.computeIfAbsent(metricId, k -> new long[2]);
        v[0] += time;
        v[1] += count;
    }

    @Override
    public String toString() {
        return "PayloadEvent[" + description + "]";
    }
}
