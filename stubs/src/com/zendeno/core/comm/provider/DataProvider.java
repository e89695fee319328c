// Stand-in for the profiler host's data provider (the host can't be had): answers a data request
// of the given type.
package com.zendeno.core.comm.provider;

import com.zendeno.core.comm.RequestType;

public interface DataProvider {
    Object request(RequestType type, Object request);

    /** The session whose monitor events and stacks the provider's answers refer to. */
    default com.zendeno.core.model.ProfilingSession session() {
        throw new UnsupportedOperationException("no profiling session behind " + getClass().getSimpleName());
    }
}
