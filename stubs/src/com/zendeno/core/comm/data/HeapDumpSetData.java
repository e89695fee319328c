// Stand-in for the profiler host's heap engine (the host can't be had): an object set created by a
// heap request: its id (valid for the loaded dump, 0 = the whole heap), the number of objects, their
// total shallow size, the number of classes with instances, and the exception a filter script threw.
package com.zendeno.core.comm.data;

public class HeapDumpSetData {
    private final int setId;
    private final long count;
    private final long shallowSize;
    private final long classesWithInstances;
    private final String exceptionText;

    public HeapDumpSetData(int setId, long count, long shallowSize, long classesWithInstances, String exceptionText) {
        this.setId = setId;
        this.count = count;
        this.shallowSize = shallowSize;
        this.classesWithInstances = classesWithInstances;
        this.exceptionText = exceptionText;
    }

    public int getSetId() { return setId; }
    public boolean isUnavailable() { return exceptionText != null; }
    public long liveCount() { return count; }
    public long totalCount() { return count; }
    public int setId() { return setId; }
    public int selection() { return setId; }
    public int getObjectSetId() { return setId; }

    public long getCount() { return count; }
    public long objectCount() { return count; }

    public long getShallowSize() { return shallowSize; }
    public long totalSize() { return shallowSize; }

    public long classesWithInstances() { return classesWithInstances; }

    public boolean hasException() { return exceptionText != null; }
    public String exceptionText() { return exceptionText; }
}
