// Stand-in for the profiler host's registry entry (the host can't be had): one method of the class
// registry.
package com.zendeno.core.model;

public class RecordedEntry {
    private final ClassInfo method;

    public RecordedEntry(ClassInfo method) {
        this.method = method;
    }

    public ClassInfo getMethod() {
        return method;
    }
}
