// Stand-in for the host's trigger model (the host can't be had): a trigger that fires periodically.
package com.zendeno.core.triggers.types;

import com.zendeno.core.triggers.TriggerDefinition;
import com.zendeno.core.triggers.TriggerTimeUnit;

public class TimerTrigger extends TriggerDefinition {
    private int pollingInterval;
    private TriggerTimeUnit pollingIntervalUnit = TriggerTimeUnit.SECONDS;
    private int initialDelay;
    private TriggerTimeUnit initialDelayUnit = TriggerTimeUnit.SECONDS;
    private CallLimitType callLimitType = CallLimitType.UNLIMITED;
    private int callLimit;

    public void setPollingInterval(int pollingInterval) { this.pollingInterval = pollingInterval; }
    public int getPollingInterval() { return pollingInterval; }
    public void setPollingIntervalUnit(TriggerTimeUnit unit) { this.pollingIntervalUnit = unit; }
    public TriggerTimeUnit getPollingIntervalUnit() { return pollingIntervalUnit; }
    public void setInitialDelay(int initialDelay) { this.initialDelay = initialDelay; }
    public int getInitialDelay() { return initialDelay; }
    public void setInitialDelayUnit(TriggerTimeUnit unit) { this.initialDelayUnit = unit; }
    public TriggerTimeUnit getInitialDelayUnit() { return initialDelayUnit; }
    public void setCallLimitType(CallLimitType callLimitType) { this.callLimitType = callLimitType; }
    public CallLimitType getCallLimitType() { return callLimitType; }
    public void setCallLimit(int callLimit) { this.callLimit = callLimit; }
    public int getCallLimit() { return callLimit; }

    /** The number of fires allowed, or -1 for no limit. */
    public int getMaxFires() {
        return callLimitType == CallLimitType.LIMITED ? callLimit : -1;
    }
}
