// Stand-in for the profiler host's payload hot spots (the host can't be had): the events of a
// probe, each of which places its payload in the probe's hot spots.
package com.zendeno.core.comm.data;

import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.core.comm.request.PayloadOptions;
import com.zendeno.core.data.store.events.IEventDataStore;
import com.zendeno.core.session.DumpSession;

import java.util.Collections;
import java.util.List;

public class PayloadHotspotData {
    private final List<ProbeEvent> hotspots;

    public PayloadHotspotData(List<ProbeEvent> hotspots) {
        this.hotspots = hotspots;
    }

    public static PayloadHotspotData of(DumpSession session, PayloadOptions options) {
        IEventDataStore.ProbeData data = IEventDataStore.of(session).getProbeData(options.getProbeName());
        return new PayloadHotspotData(data != null ? data.getEvents() : Collections.emptyList());
    }

    public List<ProbeEvent> hotspots() {
        return hotspots;
    }
}
