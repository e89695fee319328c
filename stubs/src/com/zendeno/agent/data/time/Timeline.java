// Stand-in for the profiler host's timeline (the host can't be had): the start times of the entries
// of a sequence, in units of 10 ms since the VM start.
package com.zendeno.agent.data.time;

import java.util.Arrays;

public class Timeline {
    private int[] starts = new int[8];
    private int size;

    public void add(int start) {
        if (size == starts.length) starts = Arrays.copyOf(starts, size * 2);
        starts[size++] = start;
    }

    public int startAt(int index) {
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index);
        return starts[index];
    }

    public int size() {
        return size;
    }
}
