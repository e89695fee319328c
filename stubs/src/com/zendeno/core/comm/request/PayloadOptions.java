// Stand-in for the profiler host's payload hot spot request (the host can't be had): the payload
// hot spots of one probe (by its data key; null = none).
package com.zendeno.core.comm.request;

import com.zendeno.core.config.session.ExceptionalTimeType;
import com.zendeno.core.model.aggregation.AggregationType;

public class PayloadOptions {
    private final String probeName;

    /** The aggregation, thread selection, thread state and the last two filters are not used by the stand-in. */
    public PayloadOptions(AggregationType aggregation, Object threads, ExceptionalTimeType state, String probeName,
                          Object filter, Object metric) {
        this.probeName = probeName;
    }

    public String getProbeName() {
        return probeName;
    }
}
