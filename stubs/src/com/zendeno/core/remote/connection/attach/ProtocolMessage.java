// Stand-in for the profiler host's agent hello message (the host can't be had): where the agent of
// a JVM answers (the JMX connector address of that JVM) and the name the frontend connects with.
package com.zendeno.core.remote.connection.attach;

public final class ProtocolMessage {
    private final String clientName;
    private final String address;

    private ProtocolMessage(String clientName, String address) {
        this.clientName = clientName;
        this.address = address;
    }

    /** The agent of a started JVM that listens on the given loopback port. */
    public static ProtocolMessage create(String clientName, int port) {
        return new ProtocolMessage(clientName, "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
    }

    /** A JVM whose management agent answers at a JMX connector address (from the Attach API). */
    public static ProtocolMessage forAddress(String clientName, String jmxServiceUrl) {
        return new ProtocolMessage(clientName, jmxServiceUrl);
    }

    public String clientName() {
        return clientName;
    }

    public String address() {
        return address;
    }
}
