// Stand-in for the profiler host's agent probe list (the host can't be had): the probes the
// profiling agent records, each named by its probe class. UNLISTED stands for a probe that no
// subsystem offers.
package com.zendeno.agent;

public enum AgentProbe {
    JDBC("builtin.JdbcProbe"),
    JPA("builtin.JpaProbe"),
    MONGO_DB("builtin.MongoDbProbe"),
    CASSANDRA("builtin.CassandraProbe"),
    HTTP_SERVER("builtin.HttpServerProbe"),
    HTTP_CLIENT("builtin.HttpClientProbe"),
    WS("builtin.WsProbe"),
    JNDI("builtin.JndiProbe"),
    JMS("builtin.JmsProbe"),
    KAFKA_CONSUMER("builtin.KafkaConsumerProbe"),
    KAFKA_PRODUCER("builtin.KafkaProducerProbe"),
    RMI("builtin.RmiProbe"),
    GRPC("builtin.GrpcProbe"),
    AI("builtin.AiProbe"),
    PROCESS("builtin.ProcessProbe"),
    GC("builtin.GcProbe", false),
    SOCKET("builtin.SocketProbe"),
    FILE("builtin.FileProbe"),
    UNLISTED("builtin.UnlistedProbe", false);

    private final String className;
    private final boolean recordEvents;

    AgentProbe(String className) {
        this(className, true);
    }

    AgentProbe(String className, boolean recordEvents) {
        this.className = className;
        this.recordEvents = recordEvents;
    }

    /** The probe class name, for example builtin.JdbcProbe. */
    public String getClassName() {
        return className;
    }

    /** The short name subsystems use, derived from the class name (builtin.HttpServerProbe gives http_server). */
    public String getShortName() {
        return ProbeUtils.simpleName(className);
    }

    /** Whether the probe records single events (for probe.events) besides its hot spots. */
    public boolean isRecordEvents() {
        return recordEvents;
    }
}
