// Stand-in for the host's trigger model (the host can't be had): starts the recording of one probe,
// with or without its single events (payloads), and with the probe's recording flags.
package com.zendeno.core.triggers.actions;

import com.zendeno.core.triggers.TriggerAction;

import java.util.Arrays;

public class StartProbeRecordingTriggerAction extends TriggerAction {
    private final String probeName;
    private final boolean payloads;
    private boolean[] recordings = new boolean[0];

    public StartProbeRecordingTriggerAction(String probeName, boolean payloads) {
        this.probeName = probeName;
        this.payloads = payloads;
    }

    public String getProbeName() { return probeName; }
    public boolean isPayloads() { return payloads; }

    /** Switches the recording flag at [index] on or off; the flag array grows as needed. */
    public void setRecording(boolean on, int index) {
        if (index >= recordings.length) {
            recordings = Arrays.copyOf(recordings, index + 1);
        }
        recordings[index] = on;
    }

    public boolean[] getRecordings() { return recordings.clone(); }
}
