// Stand-in for the profiler host's reply to a session state update (the host can't be had).
package com.zendeno.core.remote.response;

public final class UpdateResponse {
    private final boolean recording;

    public UpdateResponse(boolean recording) {
        this.recording = recording;
    }

    /** The recording flag the agent now holds. */
    public boolean isRecording() {
        return recording;
    }
}
