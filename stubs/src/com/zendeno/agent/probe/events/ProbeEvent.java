// Stand-in for the profiler host's probe event (the host can't be had): one recorded probe event
// with its start (epoch microseconds), duration (microseconds), type, thread, control object,
// description, column values, throughput (bytes for file and socket I/O) and metric values.
package com.zendeno.agent.probe.events;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ProbeEvent {
    private final long startTime;
    private final long duration;
    private final int type;
    private final long threadId;
    private final int controlObjectId;
    private final String description;
    private final List<Object> values;
    private final double throughput;
    private final Map<Integer, Long> metricValues;
    private final List<ProbeEvent> secondaryEvents;

    public ProbeEvent(long startTime, long duration, int type, long threadId, int controlObjectId, String description,
                      List<Object> values, double throughput, Map<Integer, Long> metricValues,
                      List<ProbeEvent> secondaryEvents) {
        this.startTime = startTime;
        this.duration = duration;
        this.type = type;
        this.threadId = threadId;
        this.controlObjectId = controlObjectId;
        this.description = description;
        this.values = values == null ? Collections.emptyList() : values;
        this.throughput = throughput;
        this.metricValues = metricValues == null ? Collections.emptyMap() : metricValues;
        this.secondaryEvents = secondaryEvents;
    }

    public long startTime() { return startTime; }
    public long duration() { return duration; }
    public int type() { return type; }
    public int getType() { return type; }
    public long threadId() { return threadId; }
    /** 0 when the event belongs to no control object. */
    public int controlObjectId() { return controlObjectId; }
    public int getControlObjectId() { return controlObjectId; }
    public String description() { return description; }

    /** The value of column i, null when the event has none. */
    public Object value(int i) {
        return i >= 0 && i < values.size() ? values.get(i) : null;
    }

    public double throughput() { return throughput; }

    /** The value of the probe metric with the given id, 0 when the event has none. */
    public long metricValue(int metricId) {
        Long v = metricValues.get(metricId);
        return v == null ? 0L : v;
    }

    /** Nested events (e.g. the statements of a batch), null when there are none. */
    public List<ProbeEvent> secondaryEvents() { return secondaryEvents; }
}
