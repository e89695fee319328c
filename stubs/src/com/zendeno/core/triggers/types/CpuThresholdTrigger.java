// Stand-in for the host's trigger model (the host can't be had): fires while the CPU load stays above
// a percentage.
package com.zendeno.core.triggers.types;

import com.zendeno.core.triggers.TriggerDefinition;

public class CpuThresholdTrigger extends TriggerDefinition {
    private int cpuLimit;

    public void setCpuLimit(int cpuLimit) { this.cpuLimit = cpuLimit; }
    public int getCpuLimit() { return cpuLimit; }
}
