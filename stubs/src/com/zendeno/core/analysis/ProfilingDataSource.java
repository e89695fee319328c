// Stand-in for the profiler host's profiling data source (the host can't be had): where the result
// filter engine fetches further profiling data by request type.
package com.zendeno.core.analysis;

import com.zendeno.agent.comm.AgentCallContext;
import com.zendeno.core.comm.RequestType;
import com.zendeno.core.data.source.CommResponse;

public interface ProfilingDataSource {
    <P extends CommResponse> P getProfilingData(long id, RequestType requestType, AgentCallContext callContext, Class<P> responseType);
}
