// Stand-in for the profiler host's recording snapshot (the host can't be had): a JFR recording.
package com.zendeno.core.model.snapshot;

import com.zendeno.core.model.ProbeSource;
import com.zendeno.core.session.DumpSession;

import java.util.Properties;

public class RecordingSnapshot extends BasicSnapshot {
    public RecordingSnapshot(DumpSession session) {
        super(session, ProbeSource.RECORDING);
    }

    public long startTimeSeconds() {
        return seconds();
    }

    public long durationMicros() {
        return session.durationMicros();
    }

    public VmInfo vmInfo() {
        Properties properties = session.systemProperties();
        return properties.isEmpty() ? null : () -> properties;
    }

    public interface VmInfo {
        Properties systemProperties();
    }
}
