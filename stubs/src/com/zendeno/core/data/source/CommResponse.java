// Stand-in for the profiler host's response marker (the host can't be had): the type of every
// answer a data provider gives to a request.
package com.zendeno.core.data.source;

public interface CommResponse {
}
