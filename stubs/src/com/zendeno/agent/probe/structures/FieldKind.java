// Stand-in for the profiler host's probe column kinds (the host can't be had): the value type of a
// column of probe events or control objects.
package com.zendeno.agent.probe.structures;

public enum FieldKind {
    INT, LONG, DOUBLE, STRING, BOOLEAN;

    /** The kind named in a snapshot ("long", "STRING", ...); unknown or missing names give STRING. */
    public static FieldKind parse(String name) {
        if (name != null) {
            for (FieldKind kind : values()) {
                if (kind.name().equalsIgnoreCase(name.trim())) {
                    return kind;
                }
            }
        }
        return STRING;
    }
}
