// Stand-in for the profiler host's recording state report (the host can't be had): whether the
// recorded data is complete (data ready) or only partly there, and the async tracking state.
package com.zendeno.core.comm.responses;

import java.util.Collections;

public final class RecordingStateResponse {
    private final boolean dataReady;
    private final boolean partialData;
    private final AsyncTrackingConfig asyncTracking;

    public RecordingStateResponse(boolean dataReady, boolean partialData, AsyncTrackingConfig asyncTracking) {
        this.dataReady = dataReady;
        this.partialData = partialData;
        this.asyncTracking = asyncTracking != null ? asyncTracking : new AsyncTrackingConfig(false, Collections.emptySet(), Collections.emptySet());
    }

    public boolean isDataReady() {
        return dataReady;
    }

    public boolean getHasPartialData() {
        return partialData;
    }

    public AsyncTrackingConfig getAsyncTracking() {
        return asyncTracking;
    }
}
