// Stand-in for the profiler host's heap engine (the host can't be had): objects reachable only through references of
// the given kinds, grouped by kind.
package com.zendeno.core.comm.request.heap.grouping;

import com.zendeno.core.analysis.heap.HeapInspectionType;
import com.zendeno.core.model.ReferenceType;
import java.util.EnumSet;

public class WeakReferenceGrouping extends HeapGrouping {
    private final EnumSet<ReferenceType> referenceTypes;

    public WeakReferenceGrouping(int setId, EnumSet<ReferenceType> referenceTypes, PathOption pathOption) {
        super(setId, HeapInspectionType.WEAKLY_REFERENCED);
        this.referenceTypes = referenceTypes;
    }

    public EnumSet<ReferenceType> getReferenceTypes() { return referenceTypes; }
}
