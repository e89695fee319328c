// Stand-in for the profiler host's heap engine (the host can't be had): the object set result under the name most
// heap requests answer with (see HeapDumpSetData).
package com.zendeno.core.comm.data;

public class HeapObjectData extends HeapDumpSetData {
    public HeapObjectData(int setId, long count, long shallowSize, long classesWithInstances, String exceptionText) {
        super(setId, count, shallowSize, classesWithInstances, exceptionText);
    }
}
