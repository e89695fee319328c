// Stand-in for the profiler host's name source (the host can't be had): resolves thread ids to
// threads when names are rendered.
package com.zendeno.core.comm;

import com.zendeno.core.model.ThreadInfo;

public interface DumpSource {
    ThreadInfo getThreadDesc(long threadId);
}
