// Stand-in for the profiler host's heap engine (the host can't be had): what is counted per class loader.
package com.zendeno.core.comm.request.heap.grouping;

public enum ClassLoaderGroupingMode {
    CLASSES,
    INSTANCES
}
