// Stand-in for the profiler host's heap engine (the host can't be had): arrays with identical content, at most limit groups.
package com.zendeno.core.comm.request.heap.grouping;

import com.zendeno.core.analysis.heap.HeapInspectionType;
import com.zendeno.core.model.ArrayKind;

public class DuplicateArrayGrouping extends LimitedGrouping {
    private final ArrayKind arrayKind;

    public DuplicateArrayGrouping(int setId, HeapInspectionType type, int limit, ArrayKind arrayKind) {
        super(setId, type, limit);
        this.arrayKind = arrayKind;
    }

    public ArrayKind getArrayKind() { return arrayKind; }
}
