// Stand-in for the host's trigger model (the host can't be had): takes a dump of the current monitors.
package com.zendeno.core.triggers.actions;

import com.zendeno.core.triggers.TriggerAction;

public class MonitorDumpTriggerAction extends TriggerAction {
}
