// Stand-in for the profiler host's session state update request (the host can't be had): tells a
// prepared JVM's agent whether the session records and whether the start marker is done with.
package com.zendeno.core.remote.request;

public final class SessionStateUpdate {
    private final boolean recording;

    public SessionStateUpdate(boolean recording, boolean markerline) {
        this.recording = recording;
    }

    public boolean isRecording() {
        return recording;
    }
}
