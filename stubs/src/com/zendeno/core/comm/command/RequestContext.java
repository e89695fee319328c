// Stand-in for the profiler host's request context (the host can't be had): the context a heap
// request runs in. The stand-in answers every request against the loaded snapshot, so it holds nothing.
package com.zendeno.core.comm.command;

public class RequestContext {
    public RequestContext() {
    }
}
