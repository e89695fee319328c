// Stand-in for the profiler host's telemetry samples (the host can't be had): the sample times of a
// telemetry line in ticks (hundredths of a second since VM start) and its values (Long.MIN_VALUE
// marks a gap).
package com.zendeno.core.telemetry;

import java.util.Arrays;

public class TelemetryData {
    /** The sample times of a line, ascending. */
    public static final class Ticks {
        private final int[] ticks;
        private final int size;

        Ticks(int[] ticks, int size) {
            this.ticks = ticks;
            this.size = size;
        }

        public int tickAt(int index) {
            return ticks[index];
        }

        public int valueAt(int index) {
            return ticks[index];
        }

        public int size() {
            return size;
        }
    }

    /** The values of a line. */
    public static final class Values {
        private final long[] values;

        Values(long[] values) {
            this.values = values;
        }

        public long valueAt(int index) {
            return values[index];
        }
    }

    private int[] ticks = new int[16];
    private long[] values = new long[16];
    private int size;

    /** Adds a sample; a tick before the last one is inserted in order. */
    public void add(int tick, long value) {
        if (size == ticks.length) {
            ticks = Arrays.copyOf(ticks, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        int i = size;
        while (i > 0 && ticks[i - 1] > tick) {
            ticks[i] = ticks[i - 1];
            values[i] = values[i - 1];
            i--;
        }
        ticks[i] = tick;
        values[i] = value;
        size++;
    }

    public int size() {
        return size;
    }

    public int getCount() {
        return size;
    }

    public Ticks times() {
        return new Ticks(ticks, size);
    }

    public Ticks getTimeline() {
        return times();
    }

    public Values getValues() {
        return new Values(values);
    }
}
