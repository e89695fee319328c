// Stand-in for the profiler host's heap engine (the host can't be had): the instances of the given classes
// within the base object set (set 0 = the whole heap).
package com.zendeno.core.comm.request.heap;

import com.zendeno.core.model.ClassDescriptorRef;
import java.util.List;

public class ClassQueryRequest {
    public final int baseSet;
    public final List<ClassDescriptorRef> classes;
    public final boolean includeSubclasses;

    public ClassQueryRequest(int baseSet, List<ClassDescriptorRef> classes, boolean includeSubclasses) {
        this.baseSet = baseSet;
        this.classes = classes;
        this.includeSubclasses = includeSubclasses;
    }
}
