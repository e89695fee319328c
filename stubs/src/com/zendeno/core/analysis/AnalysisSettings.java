// Stand-in for the profiler host's analysis settings (the host can't be had): how call trees are
// analyzed; the stand-in's only setting is whether hidden frames are dropped from hot spots.
package com.zendeno.core.analysis;

public class AnalysisSettings {
    private final boolean dropHiddenFrames;

    public AnalysisSettings() {
        this(true);
    }

    public AnalysisSettings(boolean dropHiddenFrames) {
        this.dropHiddenFrames = dropHiddenFrames;
    }

    public boolean isDropHiddenFrames() {
        return dropHiddenFrames;
    }
}
