// Stand-in for the profiler host's agent collections (the host can't be had): factories of long collections.
package com.zendeno.agent.util.collections;

public final class LongCollections {
    private LongCollections() {
    }

    public static LongArrayList of(long[] values) {
        LongArrayList list = new LongArrayList(values.length);
        for (long v : values) list.add(v);
        return list;
    }
}
