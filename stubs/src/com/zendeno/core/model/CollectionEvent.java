// Stand-in for the profiler host's GC collection record (the host can't be had): one garbage
// collection as a JFR recording tells it (jdk.GarbageCollection with the phase, reference, heap and
// metaspace events of the same gcId). Times: startTime() in epoch microseconds, durations in ns.
package com.zendeno.core.model;

import java.util.ArrayList;
import java.util.List;

public class CollectionEvent {
    /** Used and committed bytes of a memory area at one point of a collection. */
    public static final class MemoryUsage {
        private final long used;
        private final long committed;

        public MemoryUsage(long used, long committed) {
            this.used = used;
            this.committed = committed;
        }

        public long used() {
            return used;
        }

        public long committed() {
            return committed;
        }
    }

    /** One GC phase: its name, nesting level (0 = top) and duration in ns. */
    public static final class Phase {
        private final String name;
        private final int level;
        private final long duration;

        public Phase(String name, int level, long duration) {
            this.name = name;
            this.level = level;
            this.duration = duration;
        }

        public String name() {
            return name;
        }

        public int level() {
            return level;
        }

        public long duration() {
            return duration;
        }
    }

    private final long id;
    private final long startTime;
    private final long duration;
    private final String collectorName;
    private final String cause;
    private final long longestPause;
    private final long sumOfPauses;
    long softRefCount;
    long weakRefCount;
    long finalRefCount;
    long phantomRefCount;
    MemoryUsage heapBefore;
    MemoryUsage heapAfter;
    MemoryUsage metaspaceBefore;
    MemoryUsage metaspaceAfter;
    final List<Phase> phases = new ArrayList<>();
    /** "young", "old" or null when the recording does not tell. */
    String generation;

    public CollectionEvent(long id, long startTime, long duration, String collectorName, String cause, long longestPause, long sumOfPauses) {
        this.id = id;
        this.startTime = startTime;
        this.duration = duration;
        this.collectorName = collectorName;
        this.cause = cause;
        this.longestPause = longestPause;
        this.sumOfPauses = sumOfPauses;
    }

    public long getId() {
        return id;
    }

    /** A collection with a collector name and a non-negative duration. */
    public boolean isValid() {
        return collectorName != null && duration >= 0;
    }

    /** Whether per-collection detail (phases, references or heap sizes) was recorded. */
    public boolean hasDetails() {
        return !phases.isEmpty() || heapBefore != null || heapAfter != null
                || softRefCount + weakRefCount + finalRefCount + phantomRefCount > 0;
    }

    public long startTime() {
        return startTime;
    }

    public long duration() {
        return duration;
    }

    public long longestPause() {
        return longestPause;
    }

    public long sumOfPauses() {
        return sumOfPauses;
    }

    public String collectorName() {
        return collectorName;
    }

    public String cause() {
        return cause;
    }

    public long softRefCount() {
        return softRefCount;
    }

    public long weakRefCount() {
        return weakRefCount;
    }

    public long finalRefCount() {
        return finalRefCount;
    }

    public long phantomRefCount() {
        return phantomRefCount;
    }

    public MemoryUsage heapBefore() {
        return heapBefore;
    }

    public MemoryUsage heapAfter() {
        return heapAfter;
    }

    public MemoryUsage metaspaceBefore() {
        return metaspaceBefore;
    }

    public MemoryUsage metaspaceAfter() {
        return metaspaceAfter;
    }

    public List<Phase> phases() {
        return phases;
    }

    public String generation() {
        return generation;
    }

    public void setReferenceCount(String type, long count) {
        String t = type == null ? "" : type.toLowerCase();
        if (t.startsWith("soft")) softRefCount += count;
        else if (t.startsWith("weak")) weakRefCount += count;
        else if (t.startsWith("final")) finalRefCount += count;
        else if (t.startsWith("phantom")) phantomRefCount += count;
    }

    public void setHeap(boolean before, MemoryUsage usage) {
        if (before) heapBefore = usage; else heapAfter = usage;
    }

    public void setMetaspace(boolean before, MemoryUsage usage) {
        if (before) metaspaceBefore = usage; else metaspaceAfter = usage;
    }

    public void addPhase(Phase phase) {
        phases.add(phase);
    }

    public void setGeneration(String generation) {
        this.generation = generation;
    }
}
