// Stand-in for the profiler host's thread of a thread dump (the host can't be had): a thread with its
// state and stack, either as text frames (hasRecord false) or as a record of stack frames of the
// snapshot's class registry.
package com.zendeno.core.i.b;

import com.zendeno.core.model.StackFrameRecord;

import java.util.List;

public class ThreadEntry implements DumpNode {
    /** A thread recorded with class registry frames. */
    public static final class Record {
        private final Thread.State state;
        private final List<StackFrameRecord> frameIds;

        public Record(Thread.State state, List<StackFrameRecord> frameIds) {
            this.state = state;
            this.frameIds = frameIds;
        }

        public Thread.State getState() {
            return state;
        }

        public List<StackFrameRecord> getFrameIds() {
            return frameIds;
        }
    }

    private final long threadId;
    private final String name;
    private final Thread.State state;
    private final List<String> stackTrace;
    private final Record record;
    private final boolean virtual;
    private final String groupName;
    private final String container;

    public ThreadEntry(long threadId, String name, Thread.State state, List<String> stackTrace, Record record,
                       boolean virtual, String groupName, String container) {
        this.threadId = threadId;
        this.name = name;
        this.state = state;
        this.stackTrace = stackTrace;
        this.record = record;
        this.virtual = virtual;
        this.groupName = groupName;
        this.container = container;
    }

    public long getThreadId() {
        return threadId;
    }

    public boolean getHasRecord() {
        return record != null;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public String getName() {
        return name;
    }

    public Record getRecord() {
        return record;
    }

    public Thread.State getState() {
        return record != null ? record.getState() : state;
    }

    /** The frames as text ("pkg.Class.method(File.java:12)", "- locked <...>"), null for a record. */
    public List<String> getStackTrace() {
        return stackTrace;
    }

    public String getGroupName() {
        return groupName;
    }

    /** The thread container of a virtual thread, null for platform threads outside containers. */
    public String getContainer() {
        return container;
    }
}
