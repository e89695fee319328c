// Stand-in for the profiler host's heap script API (the host can't be had): a compiled filter script;
// true keeps the object.
package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

public interface HeapObjectFilterScript {
    boolean accept(ScriptContext scriptContext, HeapObject heapObject) throws Exception;
}
