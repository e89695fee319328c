// Stand-in for the profiler host's JVM listing options (the host can't be had).
package com.zendeno.attach;

public final class AttachOptions {
    private AttachOptions() {
    }

    public enum Mode {
        /** Every JVM the Attach API lists, except the helper processes of the container attach. */
        DEFAULT
    }
}
