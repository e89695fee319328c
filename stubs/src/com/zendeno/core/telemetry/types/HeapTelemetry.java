// Stand-in for the profiler host's heap telemetry (the host can't be had): heap usage with the
// non-heap telemetry and the telemetries of the memory pools.
package com.zendeno.core.telemetry.types;

import com.zendeno.agent.probe.structures.MetricUnit;
import com.zendeno.core.telemetry.TelemetrySet;

import java.util.LinkedHashMap;
import java.util.Map;

public class HeapTelemetry extends TelemetrySet {
    private final TelemetrySet nonHeap = new TelemetrySet("nonHeap", MetricUnit.BYTES);
    private final Map<String, TelemetrySet> heapPools = new LinkedHashMap<>();
    private final Map<String, TelemetrySet> nonHeapPools = new LinkedHashMap<>();

    public HeapTelemetry() {
        super("heap", MetricUnit.BYTES);
    }

    public TelemetrySet getNonHeap() {
        return nonHeap;
    }

    public Map<String, TelemetrySet> getHeapPools() {
        return heapPools;
    }

    public Map<String, TelemetrySet> getNonHeapPools() {
        return nonHeapPools;
    }

    public TelemetrySet heapPool(String name) {
        return heapPools.computeIfAbsent(name, n -> new TelemetrySet(n, MetricUnit.BYTES));
    }

    public TelemetrySet nonHeapPool(String name) {
        return nonHeapPools.computeIfAbsent(name, n -> new TelemetrySet(n, MetricUnit.BYTES));
    }
}
