// Stand-in for the host's trigger model (the host can't be had): starts monitor recording.
package com.zendeno.core.triggers.actions;

import com.zendeno.core.triggers.TriggerAction;

public class StartMonitorRecordingTriggerAction extends TriggerAction {
}
