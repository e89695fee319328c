// Stand-in for the profiler host's heap engine (the host can't be had): arrays of one kind grouped by array class.
package com.zendeno.core.comm.request.heap.grouping;

import com.zendeno.core.analysis.heap.HeapInspectionType;
import com.zendeno.core.model.ArrayKind;

public class ArrayGrouping extends HeapGrouping {
    private final ArrayKind arrayKind;

    public ArrayGrouping(int setId, HeapInspectionType type, ArrayKind arrayKind) {
        super(setId, type);
        this.arrayKind = arrayKind;
    }

    public ArrayKind getArrayKind() { return arrayKind; }
}
