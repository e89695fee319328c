// Stand-in for the host's histogram collector (the host can't be had): distributes values into at
// most n equal buckets between the smallest and the largest value; Long.MIN_VALUE marks a missing
// value, which is counted apart.
package com.zendeno.core.analysis.histogram;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BucketCollector {
    /** One bucket: its inclusive lower bound and the number of values in it. */
    public static class Bucket {
        private final long lowerBound;
        private final long count;

        Bucket(long lowerBound, long count) {
            this.lowerBound = lowerBound;
            this.count = count;
        }

        public long lowerBound() { return lowerBound; }
        public long count() { return count; }
    }

    public static class Result {
        private final long eventCount;
        private final long missingCount;
        private final long bucketSize;
        private final List<Bucket> buckets;

        Result(long eventCount, long missingCount, long bucketSize, List<Bucket> buckets) {
            this.eventCount = eventCount;
            this.missingCount = missingCount;
            this.bucketSize = bucketSize;
            this.buckets = buckets;
        }

        public long eventCount() { return eventCount; }
        public long missingCount() { return missingCount; }
        public long bucketSize() { return bucketSize; }
        public List<Bucket> buckets() { return buckets; }
    }

    private final int maxBuckets;
    private long[] values = new long[64];
    private int size;
    private long missing;

    public BucketCollector(int maxBuckets) {
        this.maxBuckets = Math.max(1, maxBuckets);
    }

    public void add(long value) {
        if (value == Long.MIN_VALUE) {
            missing++;
            return;
        }
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    public Result result() {
        if (size == 0) {
            return new Result(0, missing, 0, new ArrayList<>());
        }
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (int i = 0; i < size; i++) {
            min = Math.min(min, values[i]);
            max = Math.max(max, values[i]);
        }
        long span = max - min + 1;
        long bucketSize = Math.max(1, (span + maxBuckets - 1) / maxBuckets);
        int count = (int) ((max - min) / bucketSize) + 1;
        long[] counts = new long[count];
        for (int i = 0; i < size; i++) {
            counts[(int) ((values[i] - min) / bucketSize)]++;
        }
        List<Bucket> buckets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            buckets.add(new Bucket(min + i * bucketSize, counts[i]));
        }
        return new Result(size, missing, bucketSize, buckets);
    }
}
