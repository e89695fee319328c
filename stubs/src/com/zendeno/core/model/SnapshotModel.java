// Stand-in for the profiler host's snapshot model (the host can't be had): a snapshot of the
// profiler's own format (.jps).
package com.zendeno.core.model;

import com.zendeno.core.model.snapshot.BasicSnapshot;
import com.zendeno.core.session.DumpSession;

public class SnapshotModel extends BasicSnapshot {
    public SnapshotModel(DumpSession session) {
        super(session, ProbeSource.FULL);
    }

    /** The method registry of the snapshot's call trees and stack traces. */
    public com.zendeno.core.data.classes.ClassRegistry methodTable() {
        return session.getClassRegistry();
    }

    public String javaVersion() {
        return session.systemProperties().getProperty("java.version");
    }
}
