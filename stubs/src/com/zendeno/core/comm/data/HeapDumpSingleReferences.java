// Stand-in for the profiler host's heap engine (the host can't be had): one page of the references of an object.
package com.zendeno.core.comm.data;

import com.zendeno.core.model.ReferenceEntry;
import java.util.List;

public class HeapDumpSingleReferences {
    private final List<ReferenceEntry> references;
    private final boolean more;

    public HeapDumpSingleReferences(List<ReferenceEntry> references, boolean more) {
        this.references = references;
        this.more = more;
    }

    public List<ReferenceEntry> references() { return references; }
    public boolean hasMore() { return more; }
}
