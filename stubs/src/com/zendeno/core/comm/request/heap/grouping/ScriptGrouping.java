// Stand-in for the profiler host's heap engine (the host can't be had): objects grouped by the key a compiled group
// script returns for them (null leaves the object out).
package com.zendeno.core.comm.request.heap.grouping;

import com.zendeno.agent.scripts.HeapObjectGroupScript;
import com.zendeno.core.analysis.heap.HeapInspectionType;

public class ScriptGrouping extends HeapGrouping {
    private final HeapObjectGroupScript script;
    private final Object descriptor;

    public ScriptGrouping(int setId, HeapObjectGroupScript script, Object descriptor) {
        super(setId, HeapInspectionType.CUSTOM_GROUPING);
        this.script = script;
        this.descriptor = descriptor;
    }

    public HeapObjectGroupScript getScript() { return script; }
    public Object getDescriptor() { return descriptor; }
}
