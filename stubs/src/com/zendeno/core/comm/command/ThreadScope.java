// Stand-in for the profiler host's thread scope of allocation requests (the host can't be had): the
// threads whose allocations a request covers; the frontend asks for all threads.
package com.zendeno.core.comm.command;

public enum ThreadScope {
    ALL
}
