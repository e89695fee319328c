// Stand-in for the profiler host's payload metric (the host can't be had): a probe metric as offered
// for the payloads of call trees and hot spots.
package com.zendeno.agent.probe.structures;

public class PayloadMetric extends ProbeMetric {
    public PayloadMetric(int id, String name, ProbeCounterType valueType) {
        super(id, name, valueType);
    }
}
