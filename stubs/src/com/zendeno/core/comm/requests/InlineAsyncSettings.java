// Stand-in for the profiler host's inline async tracking request (the host can't be had).
package com.zendeno.core.comm.requests;

import com.zendeno.core.settings.recording.AsyncType;

import java.util.Set;

public final class InlineAsyncSettings {
    private final Set<AsyncType> types;
    private final boolean tracking;
    private final boolean recording;

    public InlineAsyncSettings(Set<AsyncType> types, boolean tracking, boolean recording) {
        this.types = types;
        this.tracking = tracking;
        this.recording = recording;
    }

    public Set<AsyncType> getTypes() {
        return types;
    }

    public boolean isTracking() {
        return tracking;
    }

    public boolean isRecording() {
        return recording;
    }
}
