// Stand-in for the profiler host's loading phases (the host can't be had).
package com.zendeno.core.model.loading;

public enum LoadingPhase {
    NOT_STARTED(0),
    READING_FILE(1),
    READING_DATA(2),
    ANALYZING(3);

    public static final int PHASE_COUNT = 3;

    private final int number;

    LoadingPhase(int number) {
        this.number = number;
    }

    public int number() {
        return number;
    }
}
