// Stand-in for the profiler host's allocated classes answer (the host can't be had): per class the
// number of allocations and the allocated bytes.
package com.zendeno.core.comm.data;

import com.zendeno.core.model.ClassDescriptorRef;

import java.util.List;

public class AllocationTreeClassesData {
    private final List<ClassDescriptorRef> classes;

    public AllocationTreeClassesData(List<ClassDescriptorRef> classes) {
        this.classes = classes;
    }

    public List<ClassDescriptorRef> classes() {
        return classes;
    }
}
