// Stand-in for the host's trigger model (the host can't be had): takes a heap dump.
package com.zendeno.core.triggers.actions;

import com.zendeno.core.triggers.TriggerAction;

public class HeapDumpTriggerAction extends TriggerAction {
    private boolean fullGc = true;

    public void setFullGc(boolean fullGc) { this.fullGc = fullGc; }
    public boolean isFullGc() { return fullGc; }
}
