// Stand-in for the host's trigger model (the host can't be had): fires while the used heap stays
// above a percentage of the maximum heap.
package com.zendeno.core.triggers.types;

import com.zendeno.core.triggers.TriggerDefinition;

public class HeapThresholdTrigger extends TriggerDefinition {
    private int usedPercentLimit;

    public void setUsedPercentLimit(int usedPercentLimit) { this.usedPercentLimit = usedPercentLimit; }
    public int getUsedPercentLimit() { return usedPercentLimit; }
}
