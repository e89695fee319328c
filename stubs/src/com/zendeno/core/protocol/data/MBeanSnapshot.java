// Stand-in for the profiler host's MBean snapshot reply (the host can't be had): the snapshots a live
// JVM answered an MBean snapshot request with.
package com.zendeno.core.protocol.data;

import java.util.List;
import java.util.Map;

public class MBeanSnapshot {
    /** One snapshot of the reply; its name is its label. */
    public static class MBeanSnapshotEntry extends com.zendeno.core.data.mbean.snapshot.MBeanSnapshot {
        public MBeanSnapshotEntry(String name, long timeMicros, Map<String, MBeanData> mbeans) {
            super(name, timeMicros, mbeans);
        }

        public void setName(String name) {
            setLabel(name);
        }
    }

    private final List<MBeanSnapshotEntry> entries;

    public MBeanSnapshot(List<MBeanSnapshotEntry> entries) {
        this.entries = entries;
    }

    public List<MBeanSnapshotEntry> entries() {
        return entries;
    }
}
