// Stand-in for the profiler host's recorder hand-over (the host can't be had): gives the agent
// connection the recorder of its session.
package com.zendeno.core.comm.handlers;

import com.zendeno.core.comm.requests.Recorder;

@FunctionalInterface
public interface RecorderProvider {
    Recorder getRecorder();
}
