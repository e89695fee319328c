// Stand-in for the profiler host's probe handle (the host can't be had): a probe as a subsystem
// resolves it, with a numeric id, a display name and the name its recorded data is kept under.
package com.zendeno.agent;

public interface Probe {
    int getId();

    String getDisplayName();

    /** The key of this probe's data in a snapshot: the display name unless the probe says otherwise. */
    default String getName() {
        return getDisplayName();
    }
}
