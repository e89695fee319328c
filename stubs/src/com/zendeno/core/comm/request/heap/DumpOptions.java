// Stand-in for the profiler host's heap dump request of a live session (the host can't be had):
// only live sessions answer it, a loaded snapshot never does.
package com.zendeno.core.comm.request.heap;

public class DumpOptions {
    public DumpOptions(boolean live, boolean fullGc, boolean primitives, boolean references, boolean selectRecorded) {
    }
}
