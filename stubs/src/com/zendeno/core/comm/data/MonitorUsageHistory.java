// Stand-in for the profiler host's monitor usage history (the host can't be had): the recorded
// monitor events of a snapshot.
package com.zendeno.core.comm.data;

import com.zendeno.core.monitor.MonitorEvent;

import java.util.List;

public class MonitorUsageHistory {
    private final List<MonitorEvent> events;

    public MonitorUsageHistory(List<MonitorEvent> events) {
        this.events = events;
    }

    public List<MonitorEvent> samples() {
        return events;
    }
}
