// Stand-in for the profiler host's GC update (the host can't be had): the GC data of a snapshot.
package com.zendeno.core.comm.data;

import com.zendeno.core.model.data.GcData;

public class GCUpdateData {
    private final GcData gcData;

    public GCUpdateData(GcData gcData) {
        this.gcData = gcData;
    }

    /** True when the snapshot holds GC data. */
    public boolean hasUpdate() {
        return gcData != null;
    }

    public GcData gcData() {
        return gcData;
    }
}
