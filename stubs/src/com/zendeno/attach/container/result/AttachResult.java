// Stand-in for the profiler host's container attach result (the host can't be had): the attached
// JVM's container PID, the JMX connector address its management agent answers on, and the options
// the attach was made with.
package com.zendeno.attach.container.result;

public final class AttachResult {
    private final int pid;
    private final String connectorAddress;
    private final String options;

    public AttachResult(int pid, String connectorAddress, String options) {
        this.pid = pid;
        this.connectorAddress = connectorAddress;
        this.options = options;
    }

    public int pid() {
        return pid;
    }

    public String connectorAddress() {
        return connectorAddress;
    }

    public String options() {
        return options;
    }
}
