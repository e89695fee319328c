// Stand-in for the profiler host's heap engine (the host can't be had): one class of an object set with the
// number and shallow size of its instances in that set.
package com.zendeno.core.model;

public class ClassDescriptorRef {
    private final ClassDescriptor descriptor;
    private final long instanceCount;
    private final long shallowSize;

    public ClassDescriptorRef(ClassDescriptor descriptor) {
        this(descriptor, 0, 0);
    }

    public ClassDescriptorRef(ClassDescriptor descriptor, long instanceCount, long shallowSize) {
        this.descriptor = descriptor;
        this.instanceCount = instanceCount;
        this.shallowSize = shallowSize;
    }

    public ClassDescriptor getDescriptor() { return descriptor; }
    public long getInstanceCount() { return instanceCount; }
    public long getShallowSize() { return shallowSize; }
    /** The internal name id of the class, what class filters match on. */
    public int getMatchName() { return descriptor.getInternalName(); }
}
