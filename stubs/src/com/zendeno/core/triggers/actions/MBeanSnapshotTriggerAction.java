// Stand-in for the host's trigger model (the host can't be had): takes a snapshot of the MBeans whose
// domain or property values match the filter (all MBeans without a filter).
package com.zendeno.core.triggers.actions;

import com.zendeno.core.triggers.TriggerAction;

public class MBeanSnapshotTriggerAction extends TriggerAction {
    private String filter;
    private String label;

    public void setFilter(String filter) { this.filter = filter; }
    public String getFilter() { return filter; }
    public void setLabel(String label) { this.label = label; }
    public String getLabel() { return label; }
}
