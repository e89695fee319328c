// Stand-in for the profiler host's async execution type (the host can't be had): the kinds of async
// handoffs that inline async tracking can stitch into the call sites.
package com.zendeno.core.model.threads;

public enum AsyncType {
    EXECUTOR,
    KOTLIN_COROUTINES,
    AWT,
    SWT,
    VIRTUAL_THREAD,
    PLATFORM_THREAD
}
