// Stand-in for the profiler host's object rate telemetry (the host can't be had): objects per second.
package com.zendeno.core.telemetry.types;

import com.zendeno.agent.probe.structures.MetricUnit;
import com.zendeno.core.telemetry.TelemetrySet;

public class ObjectRate extends TelemetrySet {
    public ObjectRate(String name) {
        super(name, MetricUnit.PER_SECOND);
    }
}
