// Stand-in for the profiler host's heap engine (the host can't be had): the dominators of an object, root-first.
package com.zendeno.core.comm.data;

import com.zendeno.core.model.ClassDescriptor;
import java.util.List;

public class HeapDumpDominatorChainData {
    public static class Dominator {
        private final ClassDescriptor classDescriptor;
        private final long shallowSize;
        private final long retainedSize;

        public Dominator(ClassDescriptor classDescriptor, long shallowSize, long retainedSize) {
            this.classDescriptor = classDescriptor;
            this.shallowSize = shallowSize;
            this.retainedSize = retainedSize;
        }

        public ClassDescriptor classDescriptor() { return classDescriptor; }
        public long shallowSize() { return shallowSize; }
        public long retainedSize() { return retainedSize; }
    }

    private final List<Dominator> dominators;
    private final boolean truncated;

    public HeapDumpDominatorChainData(List<Dominator> dominators, boolean truncated) {
        this.dominators = dominators;
        this.truncated = truncated;
    }

    public List<Dominator> dominators() { return dominators; }
    public boolean isTruncated() { return truncated; }
}
