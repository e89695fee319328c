// Stand-in for the profiler host's agent collections (the host can't be had): a growable list of longs.
package com.zendeno.agent.util.collections;

import java.util.Arrays;

public class LongArrayList {
    private long[] values;
    private int size;

    public LongArrayList() { this(10); }

    public LongArrayList(int capacity) { values = new long[Math.max(1, capacity)]; }

    public void add(long value) {
        if (size == values.length) values = Arrays.copyOf(values, size * 2);
        values[size++] = value;
    }

    public long get(int index) {
        if (index >= size) throw new IndexOutOfBoundsException(index);
        return values[index];
    }

    public int size() { return size; }

    public long[] toArray() { return Arrays.copyOf(values, size); }
}
