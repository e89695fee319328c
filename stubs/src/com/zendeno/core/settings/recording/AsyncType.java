// Stand-in for the host's inline async tracking types (the host can't be had): the kinds of
// asynchronous hand-off whose executions can be inlined under their call sites.
package com.zendeno.core.settings.recording;

public enum AsyncType {
    EXECUTOR,
    KOTLIN_COROUTINES,
    AWT,
    SWT,
    VIRTUAL_THREAD,
    PLATFORM_THREAD
}
