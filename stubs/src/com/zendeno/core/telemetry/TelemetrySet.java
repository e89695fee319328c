// Stand-in for the profiler host's telemetry (the host can't be had): a set of lines sharing a unit.
// Values are stored as longs; a value v reads as v * span() / total() in the unit (e.g. percent
// stored in hundredths has span 1 and total 100).
package com.zendeno.core.telemetry;

import com.zendeno.agent.probe.structures.MetricUnit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TelemetrySet {
    private final String name;
    private final MetricUnit unit;
    private final long span;
    private final long total;
    private final Map<String, TelemetryLine> lines = new LinkedHashMap<>();

    public TelemetrySet(String name, MetricUnit unit) {
        this(name, unit, 1, 1);
    }

    public TelemetrySet(String name, MetricUnit unit, long span, long total) {
        this.name = name;
        this.unit = unit;
        this.span = span;
        this.total = total;
    }

    public String getName() {
        return name;
    }

    public MetricUnit getUnit() {
        return unit;
    }

    public List<TelemetryLine> lines() {
        return new ArrayList<>(lines.values());
    }

    /** The line named [lineName], created on first use. */
    public TelemetryLine line(String lineName) {
        return lines.computeIfAbsent(lineName, n -> new TelemetryLine(n, n));
    }

    public long span() {
        return span;
    }

    public long total() {
        return total;
    }
}
