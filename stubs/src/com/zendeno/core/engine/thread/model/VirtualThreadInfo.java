// Stand-in for the profiler host's virtual thread description (the host can't be had).
package com.zendeno.core.engine.thread.model;

import com.zendeno.core.model.ThreadInfo;

public class VirtualThreadInfo extends ThreadInfo {
    public VirtualThreadInfo(long threadId, String threadName) {
        super(threadId, threadName, null, true);
    }
}
