// Stand-in for the host's trigger model (the host can't be had): the time unit of trigger intervals,
// delays and sleep durations.
package com.zendeno.core.triggers;

import java.util.concurrent.TimeUnit;

public enum TriggerTimeUnit {
    SECONDS(TimeUnit.SECONDS);

    private final TimeUnit unit;

    TriggerTimeUnit(TimeUnit unit) {
        this.unit = unit;
    }

    public long toMillis(long amount) {
        return unit.toMillis(amount);
    }
}
