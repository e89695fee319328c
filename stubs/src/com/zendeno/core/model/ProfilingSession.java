// Stand-in for the profiler host's profiling session view (the host can't be had): what monitor
// event output needs - the stack table, the class registry and the thread names of a snapshot.
package com.zendeno.core.model;

import com.zendeno.core.data.classes.ClassRegistry;
import com.zendeno.core.records.Recording;
import com.zendeno.core.session.DumpSession;

public abstract class ProfilingSession extends SnapshotModel {
    protected ProfilingSession(DumpSession session) {
        super(session);
    }

    public abstract Recording getRecording();

    public abstract ClassRegistry getClassRegistry();

    public abstract ThreadInfo getThreadDesc(long threadId);
}
