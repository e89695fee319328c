// Stand-in for the profiler host's payload tree request (the host can't be had): the probe call tree
// with payloads of the selected threads (null = all) for one metric and probe. The probe area builds
// the tree (PayloadTrees); this is only the request.
package com.zendeno.core.comm.request;

import com.zendeno.agent.probe.structures.Metric;
import com.zendeno.core.model.ThreadInfo;
import com.zendeno.core.model.aggregation.AggregationType;

import java.util.Set;

public class PayloadTreeRequest {
    private final AggregationType aggregation;
    private final Set<ThreadInfo> threads;
    private final Metric metric;
    private final Integer probeId;
    private final String probeName;
    private final boolean merged;
    private boolean queryMode;

    /** [probeName] is the name of the probe's data, which tells apart the custom and script probes sharing one id. */
    public PayloadTreeRequest(AggregationType aggregation, Set<ThreadInfo> threads, Metric metric, Integer probeId,
                              String probeName, boolean merged) {
        this.aggregation = aggregation == null ? AggregationType.DEFAULT : aggregation;
        this.threads = threads;
        this.metric = metric;
        this.probeId = probeId;
        this.probeName = probeName;
        this.merged = merged;
    }

    public PayloadTreeRequest withQueryMode(boolean queryMode) {
        this.queryMode = queryMode;
        return this;
    }

    public AggregationType getAggregation() { return aggregation; }
    public Set<ThreadInfo> getThreads() { return threads; }
    public Metric getMetric() { return metric; }
    public Integer getProbeId() { return probeId; }
    public String getProbeName() { return probeName; }
    public boolean isMerged() { return merged; }
    public boolean isQueryMode() { return queryMode; }
}
