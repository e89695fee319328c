// Stand-in for the profiler host's heap engine (the host can't be had): duplicate values of one primitive wrapper class.
package com.zendeno.core.comm.request.heap.grouping;

import com.zendeno.core.analysis.heap.HeapInspectionType;
import com.zendeno.core.model.PrimitiveWrapperType;

public class PrimitiveWrapperGrouping extends HeapGrouping {
    private final PrimitiveWrapperType wrapperType;

    public PrimitiveWrapperGrouping(int setId, PrimitiveWrapperType wrapperType) {
        super(setId, HeapInspectionType.DUPLICATE_PRIMITIVE_WRAPPERS);
        this.wrapperType = wrapperType;
    }

    public PrimitiveWrapperType getWrapperType() { return wrapperType; }
}
