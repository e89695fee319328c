// Stand-in for the profiler host's leak recording of a probe (the host can't be had): the objects
// the probe saw garbage collected without a close.
package com.zendeno.agent.probe.spec;

import com.zendeno.agent.probe.event.UncollectedRecord;

import java.util.List;

public class LeakProbeSpec {
    private final List<UncollectedRecord> leakEvents;

    public LeakProbeSpec(List<UncollectedRecord> leakEvents) {
        this.leakEvents = leakEvents;
    }

    public List<UncollectedRecord> getLeakEvents() {
        return leakEvents;
    }
}
