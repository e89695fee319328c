// Stand-in for the profiler host's core probe kinds (the host can't be had): the probes whose data
// the host derives itself from a recording's events (JFR socket and file I/O, GC), each tied to the
// agent probe of the same subsystem.
package com.zendeno.core.probes.kinds;

import com.zendeno.agent.AgentProbe;
import com.zendeno.agent.Probe;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum ProbeKind implements Probe {
    SOCKET(AgentProbe.SOCKET, "Sockets"),
    FILE(AgentProbe.FILE, "Files"),
    GC(AgentProbe.GC, "GC");

    private static final List<ProbeKind> ALL = Collections.unmodifiableList(Arrays.asList(values()));

    private final AgentProbe agentProbe;
    private final String displayName;

    ProbeKind(AgentProbe agentProbe, String displayName) {
        this.agentProbe = agentProbe;
        this.displayName = displayName;
    }

    public static List<ProbeKind> getAll() {
        return ALL;
    }

    /** Same list as getAll(). */
    public static List<ProbeKind> all() {
        return ALL;
    }

    public AgentProbe getAgentProbe() {
        return agentProbe;
    }

    /** The class name of the agent probe this kind stands for. */
    public String getClassName() {
        return agentProbe.getClassName();
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /** Core kinds are numbered after the probe definitions (100 + position). */
    @Override
    public int getId() {
        return 100 + ordinal();
    }

    /** Kept under the same short name as the agent probe (socket, file, gc). */
    @Override
    public String getName() {
        return agentProbe.getShortName();
    }
}
