// Stand-in for the profiler host's named probe structure (the host can't be had): the common base
// of probe metrics, which are known by their name.
package com.zendeno.agent.probe.structures;

public abstract class ProbeStructure {
    private final String name;

    protected ProbeStructure(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
