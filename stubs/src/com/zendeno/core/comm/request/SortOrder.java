// Stand-in for the profiler host's sort order of thread requests (the host can't be had).
package com.zendeno.core.comm.request;

public enum SortOrder {
    DEFAULT,
    BY_VALUE
}
