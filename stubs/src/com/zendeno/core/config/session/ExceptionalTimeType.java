// Stand-in for the profiler host's thread state metric (the host can't be had): the thread states
// that call tree times are recorded for; code() is the metric id of the state's time column.
package com.zendeno.core.config.session;

import com.zendeno.agent.probe.structures.Metric;

public enum ExceptionalTimeType implements Metric, com.ejt.framework.util.StringEnum<ExceptionalTimeType> {
    RUNNING(0),
    WAITING(1),
    BLOCKED(2),
    NET_IO(3),
    /** Wall clock time: the sum of all states. */
    ALL(4);

    private final int code;

    ExceptionalTimeType(int code) {
        this.code = code;
    }

    /** The session setting value: the lower-case name (running, waiting, blocked, net_io, all). */
    @Override
    public String getStringValue() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public int code() {
        return code;
    }

    @Override
    public int getId() {
        return code;
    }

    /** Every state is recorded by the stand-in. */
    public boolean isEnabled() {
        return true;
    }

    /** The metric id of the default (wall clock) column. */
    public static int defaultId() {
        return ALL.code;
    }

    public static ExceptionalTimeType fromCode(int code) {
        for (ExceptionalTimeType t : values()) {
            if (t.code == code) return t;
        }
        return null;
    }
}
