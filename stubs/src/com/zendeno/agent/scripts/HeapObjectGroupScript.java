// Stand-in for the profiler host's heap script API (the host can't be had): a compiled group script;
// returns the group key of the object, null leaves the object out.
package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

public interface HeapObjectGroupScript {
    String group(ScriptContext scriptContext, HeapObject heapObject) throws Exception;
}
