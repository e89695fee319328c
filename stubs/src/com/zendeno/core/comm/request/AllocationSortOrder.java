// Stand-in for the profiler host's sort order of allocation data (the host can't be had).
package com.zendeno.core.comm.request;

public enum AllocationSortOrder {
    DEFAULT
}
