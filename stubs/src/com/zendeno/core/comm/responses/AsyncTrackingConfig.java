// Stand-in for the profiler host's inline async tracking state (the host can't be had): whether
// tracking is enabled, the async types recorded and the ones detected in the application.
package com.zendeno.core.comm.responses;

import com.zendeno.core.settings.recording.AsyncType;

import java.util.Set;

public class AsyncTrackingConfig {
    private final boolean enabled;
    private final Set<AsyncType> recordedTypes;
    private final Set<AsyncType> detectedTypes;

    public AsyncTrackingConfig(boolean enabled, Set<AsyncType> recordedTypes, Set<AsyncType> detectedTypes) {
        this.enabled = enabled;
        this.recordedTypes = recordedTypes;
        this.detectedTypes = detectedTypes;
    }

    public boolean isEnabled() { return enabled; }
    public Set<AsyncType> getRecordedTypes() { return recordedTypes; }
    public Set<AsyncType> getDetectedTypes() { return detectedTypes; }
}
