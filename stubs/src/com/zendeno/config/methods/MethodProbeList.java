// Stand-in for the host's recording configuration (the host can't be had): an enabled flag with a list of method
// probes.
package com.zendeno.config.methods;

import java.util.ArrayList;
import java.util.List;

public class MethodProbeList<T extends MethodProbe> {
    private boolean enabled;
    private final List<T> methods = new ArrayList<>();

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public List<T> getMethods() { return methods; }
}
