// Stand-in for the profiler host's heap engine (the host can't be had): objects of a set, biggest retained size first.
package com.zendeno.core.comm.data;

import com.zendeno.core.model.ClassDescriptor;
import java.util.List;

public class HeapDumpHeapItemData {
    public static class Item {
        private final long index;
        private final ClassDescriptor classDescriptor;
        private final String name;
        private final long shallowSize;
        private final long retainedSize;

        public Item(long index, ClassDescriptor classDescriptor, String name, long shallowSize, long retainedSize) {
            this.index = index;
            this.classDescriptor = classDescriptor;
            this.name = name;
            this.shallowSize = shallowSize;
            this.retainedSize = retainedSize;
        }

        public long getIndex() { return index; }
        public long id() { return index; }
        public ClassDescriptor getClassDescriptor() { return classDescriptor; }
        public String getName() { return name; }
        public long getShallowSize() { return shallowSize; }
        public long getRetainedSize() { return retainedSize; }
        /** An HPROF file holds no allocation times, so the age is unknown (0). */
        public int getAgeMillis() { return 0; }
    }

    private final List<Item> items;

    public HeapDumpHeapItemData(List<Item> items) { this.items = items; }

    public List<Item> getItems() { return items; }
    public List<Item> items() { return items; }
}
