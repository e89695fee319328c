// Stand-in for the profiler host's list telemetry (the host can't be had): a telemetry made of typed
// entries; kind 4 entries hold byte rates.
package com.zendeno.core.telemetry.types;

import com.zendeno.agent.probe.structures.MetricUnit;
import com.zendeno.core.telemetry.TelemetrySet;

import java.util.ArrayList;
import java.util.List;

public class ListTelemetry extends TelemetrySet {
    /** One entry: its name and kind. */
    public static final class Entry {
        private final String name;
        private final int kind;

        public Entry(String name, int kind) {
            this.name = name;
            this.kind = kind;
        }

        public String getName() {
            return name;
        }

        public int getKind() {
            return kind;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public ListTelemetry(String name, MetricUnit unit) {
        super(name, unit);
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
