// Stand-in for the profiler host's container description (the host can't be had): a running
// container as the engine lists it.
package com.zendeno.attach.container;

public final class ContainerInfo {
    private final String id;
    private final String name;

    public ContainerInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
