// Stand-in for the profiler host's snapshot facts (the host can't be had): what a loaded snapshot
// was made from and the VM it describes.
package com.zendeno.core.model.snapshot;

import com.zendeno.agent.probe.ProbeInfo;
import com.zendeno.core.comm.TimestampData;
import com.zendeno.core.model.ProbeSource;

import java.util.Map;

public interface SnapshotContext extends TimestampData {
    ProbeSource source();

    boolean isOpenJ9();

    /** The probes with recorded data, by probe name. */
    Map<String, ProbeInfo> probeInfos();

    com.zendeno.core.comm.ProbeSource probeSource();

    /** The thread of the given id, null when the snapshot has none. */
    com.zendeno.core.model.ThreadInfo getThreadDesc(long threadId);

    /** The methods recorded with complexity analysis. */
    java.util.List<com.zendeno.agent.complexity.MethodComplexity> getComplexityMethods();
}
