// Stand-in for the profiler host's probe metric (the host can't be had): an additional value a
// probe records per event (bytes, rows, tokens, ...), a payload column with its own metric id.
package com.zendeno.agent.probe.structures;

public class ProbeMetric extends ProbeStructure implements Metric {
    private final int id;
    private final ProbeCounterType valueType;

    public ProbeMetric(int id, String name, ProbeCounterType valueType) {
        super(name);
        this.id = id;
        this.valueType = valueType;
    }

    @Override
    public int getId() {
        return id;
    }

    public ProbeCounterType getValueType() {
        return valueType;
    }
}
