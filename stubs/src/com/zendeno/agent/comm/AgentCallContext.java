// Stand-in for the profiler host's agent call context (the host can't be had): the optional
// argument a profiling data request is sent with.
package com.zendeno.agent.comm;

public class AgentCallContext {
}
