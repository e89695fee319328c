// Stand-in for the profiler host's GC activity telemetry (the host can't be had): GC pause time with
// one telemetry per collector.
package com.zendeno.core.telemetry.types;

import com.zendeno.agent.probe.structures.MetricUnit;
import com.zendeno.core.telemetry.TelemetrySet;

import java.util.LinkedHashMap;
import java.util.Map;

public class GcTelemetry extends TelemetrySet {
    private final Map<String, TelemetrySet> gcCollectors = new LinkedHashMap<>();

    /** Values are microseconds, read as milliseconds. */
    public GcTelemetry() {
        super("gc", MetricUnit.MILLISECONDS, 1, 1000);
    }

    public Map<String, TelemetrySet> getGcCollectors() {
        return gcCollectors;
    }

    public TelemetrySet collector(String name) {
        return gcCollectors.computeIfAbsent(name, n -> new TelemetrySet(n, MetricUnit.MILLISECONDS, 1, 1000));
    }
}
