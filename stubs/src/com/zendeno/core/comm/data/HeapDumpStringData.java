// Stand-in for the profiler host's heap engine (the host can't be had): the value of a java.lang.String object.
package com.zendeno.core.comm.data;

public class HeapDumpStringData {
    private final String value;

    public HeapDumpStringData(String value) { this.value = value; }

    /** Null when the object is no string. */
    public String stringValue() { return value; }
}
