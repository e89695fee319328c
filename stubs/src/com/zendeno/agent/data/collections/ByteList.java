// Stand-in for the profiler host's byte list (the host can't be had): a growable list of byte
// values, here the state codes of a thread's state sequence.
package com.zendeno.agent.data.collections;

import java.util.AbstractList;
import java.util.Arrays;

public class ByteList extends AbstractList<Byte> {
    private byte[] data = new byte[8];
    private int size;

    public void addByte(byte value) {
        if (size == data.length) data = Arrays.copyOf(data, size * 2);
        data[size++] = value;
    }

    public byte stateAt(int index) {
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index);
        return data[index];
    }

    @Override public Byte get(int index) { return stateAt(index); }
    @Override public int size() { return size; }
}
