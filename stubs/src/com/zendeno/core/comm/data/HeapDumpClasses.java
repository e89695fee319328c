// Stand-in for the profiler host's heap engine (the host can't be had): the class histogram of an object set.
package com.zendeno.core.comm.data;

import com.zendeno.core.model.ClassDescriptorRef;
import java.util.List;

public class HeapDumpClasses {
    private final List<ClassDescriptorRef> classes;

    public HeapDumpClasses(List<ClassDescriptorRef> classes) { this.classes = classes; }

    public List<ClassDescriptorRef> getClasses() { return classes; }
}
