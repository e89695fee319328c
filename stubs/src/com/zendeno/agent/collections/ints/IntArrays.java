// Stand-in for the profiler host's agent collections (the host can't be had): int collections backed by arrays.
package com.zendeno.agent.collections.ints;

public final class IntArrays {
    private IntArrays() {
    }

    public static IntCollection of(int... values) {
        int[] copy = values.clone();
        return new IntCollection() {
            @Override
            public int size() { return copy.length; }

            @Override
            public int get(int index) { return copy[index]; }
        };
    }
}
