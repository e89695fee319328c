// Stand-in for the profiler host's heap dump snapshot (the host can't be had): an HPROF file.
package com.zendeno.core.model.snapshot;

import com.zendeno.core.model.ProbeSource;
import com.zendeno.core.session.DumpSession;

public class HeapDumpSnapshot extends BasicSnapshot {
    public HeapDumpSnapshot(DumpSession session, ProbeSource source) {
        super(session, source);
    }

    public String vmVersion() {
        return session.systemProperties().getProperty("java.vm.version");
    }
}
