// Stand-in for the profiler host's complexity recording request (the host can't be had).
package com.zendeno.core.comm.requests;

public final class ComplexitySettings {
    private final boolean enabled;

    public ComplexitySettings(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
