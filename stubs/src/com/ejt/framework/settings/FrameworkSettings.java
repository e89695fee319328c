// Stand-in for the profiler host's framework settings (the host can't be had): an enabled flag.
package com.ejt.framework.settings;

public class FrameworkSettings {
    public static final FrameworkSettings instance = new FrameworkSettings();

    private volatile boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
