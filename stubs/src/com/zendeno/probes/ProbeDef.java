// Stand-in for the profiler host's probe definitions (the host can't be had): the probes a
// subsystem can stand for, each tied to its agent probe and shown under a display name. NONE is
// the definition of no probe and is not listed by getAll().
package com.zendeno.probes;

import com.zendeno.agent.AgentProbe;
import com.zendeno.agent.Probe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum ProbeDef implements Probe {
    NONE(AgentProbe.UNLISTED, "None"),
    JDBC(AgentProbe.JDBC, "JDBC"),
    JPA(AgentProbe.JPA, "JPA/Hibernate"),
    MONGO_DB(AgentProbe.MONGO_DB, "MongoDB"),
    CASSANDRA(AgentProbe.CASSANDRA, "Cassandra"),
    HTTP_SERVER(AgentProbe.HTTP_SERVER, "HTTP Server"),
    HTTP_CLIENT(AgentProbe.HTTP_CLIENT, "HTTP Client"),
    WS(AgentProbe.WS, "Web Services"),
    JNDI(AgentProbe.JNDI, "JNDI"),
    JMS(AgentProbe.JMS, "JMS"),
    KAFKA_CONSUMER(AgentProbe.KAFKA_CONSUMER, "Kafka Consumer"),
    KAFKA_PRODUCER(AgentProbe.KAFKA_PRODUCER, "Kafka Producer"),
    RMI(AgentProbe.RMI, "RMI"),
    GRPC(AgentProbe.GRPC, "gRPC"),
    AI(AgentProbe.AI, "AI"),
    PROCESS(AgentProbe.PROCESS, "Processes"),
    GC(AgentProbe.GC, "GC"),
    SOCKET(AgentProbe.SOCKET, "Sockets"),
    FILE(AgentProbe.FILE, "Files");

    private static final List<ProbeDef> ALL;

    static {
        List<ProbeDef> all = new ArrayList<>();
        for (ProbeDef def : values()) {
            if (def != NONE) {
                all.add(def);
            }
        }
        ALL = Collections.unmodifiableList(all);
    }

    private final AgentProbe agentProbe;
    private final String displayName;

    ProbeDef(AgentProbe agentProbe, String displayName) {
        this.agentProbe = agentProbe;
        this.displayName = displayName;
    }

    /** Every probe definition except NONE, in declaration order. */
    public static List<ProbeDef> getAll() {
        return ALL;
    }

    /** The definition of this probe: the listed probes are the built-in ones. */
    public ProbeDef getDefinition() {
        return this;
    }

    public boolean isBuiltIn() {
        return this != NONE;
    }

    public AgentProbe getAgentProbe() {
        return agentProbe;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /** The probe's number: its position among the definitions. */
    @Override
    public int getId() {
        return ordinal();
    }

    /** The data of a built-in probe is kept under its short name (jdbc, http_server, ...). */
    @Override
    public String getName() {
        return agentProbe.getShortName();
    }

    /** Only NONE stands for no probe; every listed probe can be recorded. */
    public boolean isUnavailable() {
        return this == NONE;
    }

    /** The special recording of the probe, 0 for none: only JDBC has one (connection leak tracking). */
    public int getSpecialRecordingType() {
        return this == JDBC ? 1 : 0;
    }
}
