// Stand-in for the profiler host's monitor event store (the host can't be had): the recorded monitor
// events of a snapshot in time order.
package com.zendeno.core.data.store;

import com.zendeno.core.data.provider.PositionDataProvider;
import com.zendeno.core.monitor.MonitorEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventStore {
    private final List<MonitorEvent> events = new ArrayList<>();

    public void add(MonitorEvent event) {
        events.add(event);
    }

    public void sort() {
        events.sort((a, b) -> Long.compare(a.getStartMicros(), b.getStartMicros()));
    }

    public List<MonitorEvent> events() {
        return Collections.unmodifiableList(events);
    }

    /** Adds the events to [target]; without [includeNoDuration], events of duration 0 are left out. */
    public void collect(List<? super MonitorEvent> target, boolean includeNoDuration) {
        for (MonitorEvent e : events) {
            if (includeNoDuration || e.getDurationMicros() > 0) {
                target.add(e);
            }
        }
    }

    /** Like collect, with each event's position in the store. */
    public void collectAll(List<? super PositionDataProvider.Record<MonitorEvent>> target, boolean includeNoDuration) {
        for (int i = 0; i < events.size(); i++) {
            MonitorEvent e = events.get(i);
            if (includeNoDuration || e.getDurationMicros() > 0) {
                target.add(new PositionDataProvider.Record<>(i, e));
            }
        }
    }
}
