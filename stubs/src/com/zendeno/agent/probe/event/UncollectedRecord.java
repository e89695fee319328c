// Stand-in for the profiler host's probe record with a back trace (the host can't be had): a probe
// event whose stack was recorded (its back trace id doubles as the expansion id), or a leak record
// (type 11: an object collected without close, with its name, open time, age and special values).
package com.zendeno.agent.probe.event;

import com.zendeno.agent.probe.events.ProbeEvent;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UncollectedRecord extends ProbeEvent {
    /** The type of leak records. */
    public static final int LEAK_TYPE = 11;

    private final int backTraceId;
    private final long age;
    private final List<Object> specialValues;

    public UncollectedRecord(long startTime, long duration, int type, long threadId, int controlObjectId,
                             String description, List<Object> values, double throughput,
                             Map<Integer, Long> metricValues, List<ProbeEvent> secondaryEvents, int backTraceId) {
        super(startTime, duration, type, threadId, controlObjectId, description, values, throughput, metricValues, secondaryEvents);
        this.backTraceId = backTraceId;
        this.age = 0;
        this.specialValues = Collections.emptyList();
    }

    /** A leak record: the object's name, open time, age (microseconds) and special column values. */
    public UncollectedRecord(String name, long openTime, long age, List<Object> specialValues, int backTraceId) {
        super(openTime, 0, LEAK_TYPE, 0, 0, name, null, 0, null, null);
        this.backTraceId = backTraceId;
        this.age = age;
        this.specialValues = specialValues == null ? Collections.emptyList() : specialValues;
    }

    public int backTraceId() { return backTraceId; }
    public int getExpansionId() { return backTraceId; }
    public String getName() { return description(); }
    public long getOpenTime() { return startTime(); }
    public long getAge() { return age; }

    public Object getSpecialValue(int i) {
        return i >= 0 && i < specialValues.size() ? specialValues.get(i) : null;
    }
}
