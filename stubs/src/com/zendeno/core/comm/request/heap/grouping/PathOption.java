// Stand-in for the profiler host's heap engine (the host can't be had): how retention paths are followed.
package com.zendeno.core.comm.request.heap.grouping;

public enum PathOption {
    DEFAULT
}
