// Stand-in for the profiler host's byte rate telemetry (the host can't be had): bytes per second.
package com.zendeno.core.telemetry.types;

import com.zendeno.agent.probe.structures.MetricUnit;
import com.zendeno.core.telemetry.TelemetrySet;

public class ByteRate extends TelemetrySet {
    public ByteRate(String name) {
        super(name, MetricUnit.PER_SECOND);
    }
}
