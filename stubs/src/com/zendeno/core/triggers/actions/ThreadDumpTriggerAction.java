// Stand-in for the host's trigger model (the host can't be had): takes a thread dump.
package com.zendeno.core.triggers.actions;

import com.zendeno.core.triggers.TriggerAction;

public class ThreadDumpTriggerAction extends TriggerAction {
    private boolean includeVirtualThreads;
    private String label;

    public void setIncludeVirtualThreads(boolean includeVirtualThreads) { this.includeVirtualThreads = includeVirtualThreads; }
    public boolean isIncludeVirtualThreads() { return includeVirtualThreads; }
    public void setLabel(String label) { this.label = label; }
    public String getLabel() { return label; }
}
