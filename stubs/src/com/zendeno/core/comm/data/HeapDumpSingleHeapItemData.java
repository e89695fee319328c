// Stand-in for the profiler host's heap engine (the host can't be had): the contents of one object: array elements or
// "name=value" field entries.
package com.zendeno.core.comm.data;

import java.util.List;

public class HeapDumpSingleHeapItemData {
    private final List<Object> values;

    public HeapDumpSingleHeapItemData(List<Object> values) { this.values = values; }

    public List<Object> values() { return values; }
}
