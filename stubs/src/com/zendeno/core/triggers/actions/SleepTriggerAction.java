// Stand-in for the host's trigger model (the host can't be had): waits before the following actions.
package com.zendeno.core.triggers.actions;

import com.zendeno.core.triggers.TriggerAction;
import com.zendeno.core.triggers.TriggerTimeUnit;

public class SleepTriggerAction extends TriggerAction {
    private int duration;
    private TriggerTimeUnit timeUnit = TriggerTimeUnit.SECONDS;

    public void setDuration(int duration) { this.duration = duration; }
    public int getDuration() { return duration; }
    public void setTimeUnit(TriggerTimeUnit timeUnit) { this.timeUnit = timeUnit; }
    public TriggerTimeUnit getTimeUnit() { return timeUnit; }

    public long getMillis() { return timeUnit.toMillis(duration); }
}
