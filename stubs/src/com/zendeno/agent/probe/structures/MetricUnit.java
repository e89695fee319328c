// Stand-in for the profiler host's metric units (the host can't be had): the unit of a telemetry's
// values.
package com.zendeno.agent.probe.structures;

public enum MetricUnit {
    BYTES, NANOSECONDS, MICROSECONDS, MILLISECONDS, PER_SECOND, PERCENT;

    /** The unit named in a saved snapshot ("bytes", "percent", ...), null for a plain count or an unknown name. */
    public static MetricUnit parse(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim().toUpperCase().replace(' ', '_').replace("/S", "_PER_SECOND");
        for (MetricUnit unit : values()) {
            if (unit.name().equals(n)) {
                return unit;
            }
        }
        return null;
    }
}
