// Stand-in for the profiler host's snapshot contents (the host can't be had): what the session
// puts into a saved snapshot - its MBean snapshots and thread dumps - next to what the source and
// the probe configuration give.
package com.zendeno.core.snapshot;

import com.zendeno.core.protocol.data.MBeanSnapshot;
import com.zendeno.core.threads.ThreadDump;
import com.zendeno.settings.ProbeConfig;

import java.util.ArrayList;
import java.util.List;

public final class SnapshotContents {
    private final ProbeConfig settings;
    private final SnapshotSource source;
    private final List<MBeanSnapshot.MBeanSnapshotEntry> mbeanSnapshots = new ArrayList<>();
    private List<ThreadDump> threadDumps = new ArrayList<>();

    private SnapshotContents(ProbeConfig settings, SnapshotSource source) {
        this.settings = settings;
        this.source = source;
    }

    public static SnapshotContents create(ProbeConfig settings, SnapshotSource source) {
        return new SnapshotContents(settings, source);
    }

    public ProbeConfig getSettings() {
        return settings;
    }

    public SnapshotSource getSource() {
        return source;
    }

    public List<MBeanSnapshot.MBeanSnapshotEntry> getMbeanSnapshots() {
        return mbeanSnapshots;
    }

    public List<ThreadDump> getThreadDumps() {
        return threadDumps;
    }

    public void setThreadDumps(List<ThreadDump> threadDumps) {
        this.threadDumps = new ArrayList<>(threadDumps);
    }
}
