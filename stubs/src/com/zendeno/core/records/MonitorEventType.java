// Stand-in for the profiler host's monitor event types (the host can't be had): blocked on entering
// a monitor, waiting in Object.wait, parked (LockSupport).
package com.zendeno.core.records;

public enum MonitorEventType {
    BLOCKED, WAITING, PARKED
}
