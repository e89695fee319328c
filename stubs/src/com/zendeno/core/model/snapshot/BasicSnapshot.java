// Stand-in for the profiler host's snapshot facts (the host can't be had): the part every kind of
// snapshot shares, read from the loaded DumpSession.
package com.zendeno.core.model.snapshot;

import com.zendeno.agent.probe.ProbeInfo;
import com.zendeno.core.model.ProbeSource;
import com.zendeno.core.session.DumpSession;

import java.util.Map;

public class BasicSnapshot implements SnapshotContext, com.zendeno.core.comm.context.PlatformContext {
    protected final DumpSession session;
    private final ProbeSource source;

    public BasicSnapshot(DumpSession session, ProbeSource source) {
        this.session = session;
        this.source = source;
    }

    @Override
    public ProbeSource source() {
        return source;
    }

    @Override
    public java.util.List<com.zendeno.agent.complexity.MethodComplexity> getComplexityMethods() {
        return session.data().records();
    }

    @Override
    public boolean isOpenJ9() {
        String vmName = session.systemProperties().getProperty("java.vm.name", "");
        return vmName.contains("OpenJ9");
    }

    @Override
    public Map<String, ProbeInfo> probeInfos() {
        return session.probeInfos();
    }

    @Override
    public com.zendeno.core.comm.ProbeSource probeSource() {
        return session.config().probeSource();
    }

    @Override
    public com.zendeno.core.model.ThreadInfo getThreadDesc(long threadId) {
        return threads().stream().filter(t -> t.getThreadId() == threadId).findFirst().orElse(null);
    }

    @Override
    public long virtualThreadCount() {
        return threads().stream().filter(com.zendeno.core.model.ThreadInfo::isVirtual).count();
    }

    private java.util.List<com.zendeno.core.model.ThreadInfo> threads() {
        java.util.List<com.zendeno.core.model.ThreadInfo> threads = new java.util.ArrayList<>();
        if (session.heap() != null) {
            for (com.zendeno.core.model.ThreadRecord record : com.zendeno.core.model.ThreadSnapshot.of(session.heap(), session.getClassRegistry()).getThreads()) {
                threads.add(record.threadInfo(this));
            }
        } else {
            threads.addAll(session.getThreads().threads());
        }
        return threads;
    }

    @Override
    public long seconds() {
        return session.startTimeMillis() / 1000;
    }
}
