// Stand-in for the profiler host's probe counter types (the host can't be had): what a probe
// metric counts.
package com.zendeno.agent.probe.structures;

public enum ProbeCounterType {
    TIME, BYTES, EVENTS, TOKENS;

    /** The type named in a snapshot; unknown or missing names give EVENTS. */
    public static ProbeCounterType parse(String name) {
        if (name != null) {
            for (ProbeCounterType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return EVENTS;
    }
}
