// Stand-in for the profiler host's current monitor usage (the host can't be had): the saved monitor
// dump of a snapshot - the events going on at the dump time (epoch microseconds), capped when the
// dump held more than it kept.
package com.zendeno.core.comm.data;

import com.zendeno.core.monitor.MonitorEvent;

import java.util.List;

public class MonitorUsageCurrent {
    private final List<MonitorEvent> events;
    private final long dumpTime;
    private final boolean capped;

    public MonitorUsageCurrent(List<MonitorEvent> events, long dumpTime, boolean capped) {
        this.events = events;
        this.dumpTime = dumpTime;
        this.capped = capped;
    }

    public List<MonitorEvent> getEvents() {
        return events;
    }

    /** The same list as getEvents(). */
    public List<MonitorEvent> samples() {
        return events;
    }

    public boolean getHasDumpTime() {
        return dumpTime > 0;
    }

    public long getDumpTime() {
        return dumpTime;
    }

    public boolean isCapped() {
        return capped;
    }
}
