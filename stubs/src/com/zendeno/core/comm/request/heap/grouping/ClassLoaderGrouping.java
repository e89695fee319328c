// Stand-in for the profiler host's heap engine (the host can't be had): classes or instances grouped per class loader.
package com.zendeno.core.comm.request.heap.grouping;

import com.zendeno.core.analysis.heap.HeapInspectionType;

public class ClassLoaderGrouping extends HeapGrouping {
    private final ClassLoaderGroupingMode mode;

    public ClassLoaderGrouping(int setId, ClassLoaderGroupingMode mode) {
        super(setId, mode == ClassLoaderGroupingMode.CLASSES ? HeapInspectionType.CLASSES_BY_CLASS_LOADER : HeapInspectionType.INSTANCES_BY_CLASS_LOADER);
        this.mode = mode;
    }

    public ClassLoaderGroupingMode getMode() { return mode; }
}
