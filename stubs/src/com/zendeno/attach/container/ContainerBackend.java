// Stand-in for the profiler host's container engine choice (the host can't be had): the command
// line client that the container attach drives.
package com.zendeno.attach.container;

public enum ContainerBackend {
    DOCKER("docker");

    private final String command;

    ContainerBackend(String command) {
        this.command = command;
    }

    /** The client executable, looked up on the PATH. */
    public String command() {
        return command;
    }
}
