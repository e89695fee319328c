// Stand-in for the profiler host's plain acknowledgement (the host can't be had).
package com.zendeno.core.comm.responses;

public final class AckResponse {
}
