// Stand-in for the host's trigger model (the host can't be had): stops the recording of one probe.
package com.zendeno.core.triggers.actions;

import com.zendeno.core.triggers.TriggerAction;

public class StopProbeRecordingTriggerAction extends TriggerAction {
    private final String probeName;

    public StopProbeRecordingTriggerAction(String probeName) {
        this.probeName = probeName;
    }

    public String getProbeName() { return probeName; }
}
