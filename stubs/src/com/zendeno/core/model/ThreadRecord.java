// Stand-in for the profiler host's thread record (the host can't be had): one thread of a thread
// snapshot with its state and stack (top frame first).
package com.zendeno.core.model;

import com.zendeno.core.model.snapshot.SnapshotContext;

import java.util.List;

public class ThreadRecord {
    private final long id;
    private final Thread.State state;
    private final List<Frame> frames;
    private final ThreadInfo threadInfo;

    public ThreadRecord(long id, Thread.State state, List<Frame> frames, ThreadInfo threadInfo) {
        this.id = id;
        this.state = state;
        this.frames = frames;
        this.threadInfo = threadInfo;
    }

    public long getId() {
        return id;
    }

    public Thread.State getState() {
        return state;
    }

    public List<Frame> getFrames() {
        return frames;
    }

    public ThreadInfo threadInfo(SnapshotContext context) {
        return threadInfo;
    }

    /** A stack frame: the registered method and the line number (0 or below: unknown). */
    public static class Frame {
        private final long classId;
        private final int lineNumber;

        public Frame(long classId, int lineNumber) {
            this.classId = classId;
            this.lineNumber = lineNumber;
        }

        public long getClassId() {
            return classId;
        }

        public int getLineNumber() {
            return lineNumber;
        }
    }
}
