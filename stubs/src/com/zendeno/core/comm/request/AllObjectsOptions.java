// Stand-in for the profiler host's object count request (the host can't be had).
package com.zendeno.core.comm.request;

public class AllObjectsOptions {
    public AllObjectsOptions(boolean details) {
    }
}
