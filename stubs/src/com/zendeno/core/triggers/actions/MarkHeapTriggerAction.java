// Stand-in for the host's trigger model (the host can't be had): marks all objects on the heap as old.
package com.zendeno.core.triggers.actions;

import com.zendeno.core.triggers.TriggerAction;

public class MarkHeapTriggerAction extends TriggerAction {
}
