// Stand-in for the profiler host's thread description (the host can't be had): one thread of a
// snapshot with its name, group, life time (µs since VM start, end < 0 while alive), state timeline
// and cpu time.
package com.zendeno.core.model;

import com.zendeno.agent.data.collections.ByteList;
import com.zendeno.agent.data.time.Timeline;

public class ThreadInfo {
    private final long threadId;
    private final String threadName;
    private final String groupName;
    private final boolean virtual;
    private boolean virtualAggregator;
    private long threadStartTime;
    private long threadEndTime = -1;
    private ThreadState state;
    private long creatingThreadId;
    private long threadCPUTime;
    private final ByteList stateSequence = new ByteList();
    private final Timeline stateTimeline = new Timeline();

    public ThreadInfo(long threadId, String threadName, String groupName, boolean virtual) {
        this.threadId = threadId;
        this.threadName = threadName;
        this.groupName = groupName;
        this.virtual = virtual;
    }

    public long getThreadId() { return threadId; }
    public String getThreadName() { return threadName; }
    public String getGroupName() { return groupName; }
    public boolean isVirtual() { return virtual; }
    public boolean isVirtualAggregator() { return virtualAggregator; }
    public void setVirtualAggregator(boolean virtualAggregator) { this.virtualAggregator = virtualAggregator; }
    public long getThreadStartTime() { return threadStartTime; }
    public void setThreadStartTime(long micros) { this.threadStartTime = micros; }
    public long getThreadEndTime() { return threadEndTime; }
    public void setThreadEndTime(long micros) { this.threadEndTime = micros; }
    public ThreadState getState() { return state; }
    public void setState(ThreadState state) { this.state = state; }
    public long getCreatingThreadId() { return creatingThreadId; }
    public void setCreatingThreadId(long id) { this.creatingThreadId = id; }
    public long getThreadCPUTime() { return threadCPUTime; }
    public void setThreadCPUTime(long micros) { this.threadCPUTime = micros; }
    public ByteList getStateSequence() { return stateSequence; }
    public Timeline getStateTimeline() { return stateTimeline; }

    /** Appends a state stretch starting at [startUnits] (10 ms units); repeats of the last state are merged. */
    public void addState(ThreadState newState, int startUnits) {
        int n = stateSequence.size();
        if (n > 0 && stateSequence.stateAt(n - 1) == newState.getCode()) return;
        stateSequence.addByte((byte) newState.getCode());
        stateTimeline.add(startUnits);
    }

    @Override
    public String toString() {
        return "ThreadInfo[" + threadId + " " + threadName + "]";
    }
}
