// Stand-in for the profiler host's agent protocol channel (the host can't be had): the endpoint of
// the agent that the container attach reached, a JMX connector address.
package com.ejt.shared.net.protocol.io;

public final class ProtocolWriter {
    private final String address;

    public ProtocolWriter(String address) {
        this.address = address;
    }

    public String address() {
        return address;
    }
}
