// Stand-in for the profiler host's agent collections (the host can't be had): a read-only collection of ints.
package com.zendeno.agent.collections.ints;

public interface IntCollection {
    int size();

    default int getSize() { return size(); }

    int get(int index);

    default int[] toArray() {
        int[] result = new int[size()];
        for (int i = 0; i < result.length; i++) result[i] = get(i);
        return result;
    }
}
