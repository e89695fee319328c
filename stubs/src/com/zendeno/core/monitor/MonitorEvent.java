// Stand-in for the profiler host's monitor event (the host can't be had): a thread blocked on, waiting
// on or parked at a monitor, with the monitor (id, object id, class id), the waiting and owning
// threads, the start (epoch microseconds) and duration (microseconds; Integer.MAX_VALUE while it
// lasts, in a monitor dump) and the stacks of both threads. The accessors cover the names the
// frontend uses for the same facts.
package com.zendeno.core.monitor;

import com.zendeno.core.model.StackFrameRecord;
import com.zendeno.core.records.MonitorEventType;
import com.zendeno.core.records.Recording;

import java.util.List;

public class MonitorEvent {
    private final MonitorEventType type;
    private final int monitorId;
    private final long objectId;
    private final long classId;
    private final long waitingThreadId;
    private final long owningThreadId;
    private final long startMicros;
    private final long durationMicros;
    private final int waitingStackId;
    private final int owningStackId;

    public MonitorEvent(MonitorEventType type, int monitorId, long objectId, long classId, long waitingThreadId,
                        long owningThreadId, long startMicros, long durationMicros, int waitingStackId, int owningStackId) {
        this.type = type;
        this.monitorId = monitorId;
        this.objectId = objectId;
        this.classId = classId;
        this.waitingThreadId = waitingThreadId;
        this.owningThreadId = owningThreadId;
        this.startMicros = startMicros;
        this.durationMicros = durationMicros;
        this.waitingStackId = waitingStackId;
        this.owningStackId = owningStackId;
    }

    public MonitorEventType getType() { return type; }
    public MonitorEventType getEventType() { return type; }
    public boolean isBlocking() { return type == MonitorEventType.BLOCKED; }

    /** The monitor, numbered per snapshot; 0 when the event has no monitor object. */
    public int getMonitorId() { return monitorId; }
    /** The monitor object's identity (its address), 0 when there is none. */
    public long getObjectId() { return objectId; }
    /** The monitor class's id in the class registry, 0 when unknown. */
    public long getClassId() { return classId; }

    public long getWaitingThreadId() { return waitingThreadId; }
    public long getThreadId() { return waitingThreadId; }
    /** The owning thread, 0 when no owner was recorded. */
    public long getOwningThreadId() { return owningThreadId; }
    public long getOwnerThreadId() { return owningThreadId; }
    public long getOwnerId() { return owningThreadId; }

    public long getStartMicros() { return startMicros; }
    public long getStartTime() { return startMicros; }
    public long getTimestamp() { return startMicros; }
    public long time() { return startMicros; }
    public long getEndMicros() { return startMicros + durationMicros; }
    public long getDurationMicros() { return durationMicros; }
    public long getDuration() { return durationMicros; }

    public List<StackFrameRecord> getWaitingStack(Recording recording) { return recording.stack(waitingStackId); }
    public List<StackFrameRecord> getOwningStack(Recording recording) { return recording.stack(owningStackId); }
}
