// Stand-in for the profiler host's heap engine (the host can't be had): the biggest objects of a set.
package com.zendeno.core.comm.data;

import java.util.List;

public class HeapDumpBiggestObjectsData {
    public static class Entry {
        private final long id;
        private final String className;
        private final long retainedSize;
        private final long shallowSize;

        public Entry(long id, String className, long retainedSize, long shallowSize) {
            this.id = id;
            this.className = className;
            this.retainedSize = retainedSize;
            this.shallowSize = shallowSize;
        }

        public long getId() { return id; }
        public String getClassName() { return className; }
        public long getRetainedSize() { return retainedSize; }
        public long getShallowSize() { return shallowSize; }
    }

    private final List<Entry> objects;

    public HeapDumpBiggestObjectsData(List<Entry> objects) { this.objects = objects; }

    public List<Entry> getObjects() { return objects; }
}
