// Stand-in for the profiler host's method complexity record (the host can't be had): the recorded
// calls of one method, bucketed by input size: per bucket the input size, the total time of the
// calls in µs and their number.
package com.zendeno.agent.complexity;

import java.util.List;

public class MethodComplexity {
    /** One bucket: calls with this input size (bucket start), their total time in µs and their number. */
    public static class Point {
        private final long input;
        private final long totalMicros;
        private final long count;

        public Point(long input, long totalMicros, long count) {
            this.input = input;
            this.totalMicros = totalMicros;
            this.count = count;
        }

        public long getInput() { return input; }
        public long getTotalMicros() { return totalMicros; }
        public long getCount() { return count; }
    }

    private final String className;
    private final String methodName;
    private final String signature;
    private final long bucketSize;
    private final List<Point> points;

    public MethodComplexity(String className, String methodName, String signature, long bucketSize, List<Point> points) {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
        this.bucketSize = bucketSize;
        this.points = points;
    }

    public String getClassName() { return className; }
    public String getMethodName() { return methodName; }
    /** The JVM descriptor, such as "([I)V". */
    public String getSignature() { return signature; }
    public long getBucketSize() { return bucketSize; }
    public List<Point> getPoints() { return points; }
}
