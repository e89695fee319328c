// Stand-in for the profiler host's timing statistics (the host can't be had): count, average,
// maximum and total of a set of durations (nanoseconds), accumulated or combined.
package com.zendeno.core.stats;

import java.util.Collection;

public abstract class TimingStats {
    public abstract long count();

    public abstract long total();

    public abstract long maximum();

    public long average() {
        long count = count();
        return count == 0 ? 0 : total() / count;
    }

    /** Accumulates durations one by one. */
    public static class TimingAccumulator extends TimingStats {
        private long count;
        private long total;
        private long maximum;

        public void add(long duration) {
            count++;
            total += duration;
            maximum = count == 1 ? duration : Math.max(maximum, duration);
        }

        public void addAll(Collection<? extends Number> durations) {
            for (Number duration : durations) {
                add(duration.longValue());
            }
        }

        @Override
        public long count() {
            return count;
        }

        @Override
        public long total() {
            return total;
        }

        @Override
        public long maximum() {
            return maximum;
        }
    }

    /** The combined figures of several statistics. */
    public static class TimingAggregate extends TimingStats {
        private final TimingStats[] parts;

        public TimingAggregate(TimingStats... parts) {
            this.parts = parts;
        }

        @Override
        public long count() {
            long count = 0;
            for (TimingStats part : parts) {
                count += part.count();
            }
            return count;
        }

        @Override
        public long total() {
            long total = 0;
            for (TimingStats part : parts) {
                total += part.total();
            }
            return total;
        }

        @Override
        public long maximum() {
            long maximum = 0;
            boolean any = false;
            for (TimingStats part : parts) {
                if (part.count() > 0) {
                    maximum = any ? Math.max(maximum, part.maximum()) : part.maximum();
                    any = true;
                }
            }
            return maximum;
        }
    }
}
