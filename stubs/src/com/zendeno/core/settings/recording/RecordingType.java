// Stand-in for the host's method call recording type (the host can't be had): how CPU method calls
// are recorded.
package com.zendeno.core.settings.recording;

public enum RecordingType {
    INSTRUMENTATION,
    SAMPLING,
    ASYNC_SAMPLING;

    /** The type used when none is configured. */
    public static final RecordingType DEFAULT = SAMPLING;
}
