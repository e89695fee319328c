// Stand-in for the profiler host's request for the threads of one hot spot (the host can't be had):
// the hot spot frame (the first record) in the threads that [filter] selects.
package com.zendeno.core.comm.request;

import com.zendeno.core.model.StackFrameRecord;

import java.util.List;

public class FindThreadsRequest {
    private final List<StackFrameRecord> frames;
    private final ThreadFilterRequest filter;

    public FindThreadsRequest(List<StackFrameRecord> frames, ThreadFilterRequest filter) {
        this.frames = frames;
        this.filter = filter;
    }

    public List<StackFrameRecord> getFrames() { return frames; }
    public ThreadFilterRequest getFilter() { return filter; }
}
