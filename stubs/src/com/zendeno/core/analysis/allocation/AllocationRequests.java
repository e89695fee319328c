// Stand-in for the profiler host's allocation analysis (the host can't be had): answers the allocation
// requests of DumpSession.request. Recorded allocations come from the JFR recording:
// jdk.ObjectAllocationInNewTLAB (tlabSize bytes) and jdk.ObjectAllocationOutsideTLAB (allocationSize
// bytes) when the recording has them, else jdk.ObjectAllocationSample (weight bytes, a thread's first
// one less what the thread had allocated at the recording start); each event counts as one allocation.
// Heap allocations are the live objects of the heap dump of a .jps with the allocation sites of
// snapshot.json "allocationSites": [{"stack": ["pkg.Class.method(desc)", ...] (allocating frame first),
// "objects": [HPROF object id, ...]}]; objects without a site and events
// without a stack trace sit under method id 0. Frames are methods of the snapshot's class registry;
// aggregation replaces them by their class, package or component and merges repeats.
package com.zendeno.core.analysis.allocation;

import com.zendeno.core.analysis.AnalysisSettings;
import com.zendeno.core.analysis.heap.HeapEngine;
import com.zendeno.core.analysis.transform.CallTreeTransformer;
import com.zendeno.core.comm.command.ExpandNodeRequest;
import com.zendeno.core.comm.command.allocation.AllocationClassesRequest;
import com.zendeno.core.comm.command.allocation.AllocationTreeRequest;
import com.zendeno.core.comm.command.heap.HeapAllocationHotspotsRequest;
import com.zendeno.core.comm.command.heap.HeapAllocationTreeRequest;
import com.zendeno.core.comm.command.heap.HeapCallTreeSetRequest;
import com.zendeno.core.comm.command.heap.HeapHotspotSetRequest;
import com.zendeno.core.comm.command.heap.HeapSetRequest;
import com.zendeno.core.comm.data.AbstractAllocations;
import com.zendeno.core.comm.data.AllocationTreeClassesData;
import com.zendeno.core.comm.data.AllocationTreeData;
import com.zendeno.core.comm.data.ExpandNodeData;
import com.zendeno.core.comm.data.HeapDumpAllocationHotspots;
import com.zendeno.core.comm.data.HeapObjectData;
import com.zendeno.core.comm.request.allocation.AllocationOptions;
import com.zendeno.core.data.views.AttachStatus;
import com.zendeno.core.model.CallNode;
import com.zendeno.core.model.ClassDescriptor;
import com.zendeno.core.model.ClassDescriptorRef;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.StackFrameRecord;
import com.zendeno.core.model.aggregation.AggregationType;
import com.zendeno.core.model.session.SnapshotClassRegistry;
import com.zendeno.core.session.DumpSession;
import com.zendeno.core.tree.FrameType;
import jdk.jfr.consumer.RecordedClass;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedMethod;
import jdk.jfr.consumer.RecordedStackTrace;
import tools.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BinaryOperator;

public final class AllocationRequests {
    private static final String SAMPLE = "jdk.ObjectAllocationSample";
    private static final String IN_NEW_TLAB = "jdk.ObjectAllocationInNewTLAB";
    private static final String OUTSIDE_TLAB = "jdk.ObjectAllocationOutsideTLAB";
    private static final String STATISTICS = "jdk.ThreadAllocationStatistics";
    private static final long[] NO_FRAMES = new long[0];
    private static final Map<DumpSession, AllocationRequests> CACHE = new WeakHashMap<>();

    /** Allocations with one stack (method ids, allocating frame first) and one class. */
    private static final class Allocation {
        final long[] frames;
        final ClassDescriptor type;
        long bytes;
        long count;

        Allocation(long[] frames, ClassDescriptor type) {
            this.frames = frames;
            this.type = type;
        }
    }

    private final DumpSession session;
    private final SnapshotClassRegistry registry;
    private final Map<String, ClassDescriptor> classes = new HashMap<>();
    private List<Allocation> recorded;
    private Map<Long, long[]> sitesByObject;
    private CallNode lastHotspots;

    private AllocationRequests(DumpSession session) {
        this.session = session;
        this.registry = session.getClassRegistry();
    }

    private static AllocationRequests of(DumpSession session) {
        synchronized (CACHE) {
            return CACHE.computeIfAbsent(session, AllocationRequests::new);
        }
    }

    // ---- requests

    /** ALLOCATIONS: the recorded allocation tree. */
    public static AbstractAllocations allocations(DumpSession session, AllocationOptions options) {
        AllocationRequests a = of(session);
        return new AllocationTreeData(a.tree(a.recorded(), options.getAggregation()));
    }

    /** ALLOCATION_TREE: the recorded allocation tree. */
    public static AbstractAllocations tree(DumpSession session, AllocationTreeRequest request) {
        AllocationRequests a = of(session);
        return new AllocationTreeData(a.tree(a.recorded(), request.getAggregation()));
    }

    /** ALLOCATION_CLASSES: the classes of the recorded allocations along the traces. */
    public static AllocationTreeClassesData classes(DumpSession session, AllocationClassesRequest request) {
        AllocationRequests a = of(session);
        Map<ClassDescriptor, long[]> byClass = new LinkedHashMap<>();
        for (Allocation allocation : a.recorded()) {
            long[] stack = a.aggregate(allocation.frames, request.getAggregation());
            boolean match = false;
            for (List<StackFrameRecord> trace : request.getTraces()) {
                match |= request.isHotspots() ? startsWith(stack, trace) : startsWith(reverse(stack), trace);
            }
            if (!match) continue;
            long[] sums = byClass.computeIfAbsent(allocation.type, k -> new long[2]);
            sums[0] += allocation.count;
            sums[1] += allocation.bytes;
        }
        List<ClassDescriptorRef> result = new ArrayList<>();
        byClass.forEach((type, sums) -> result.add(new ClassDescriptorRef(type, sums[0], sums[1])));
        return new AllocationTreeClassesData(result);
    }

    /** HEAP_ALLOCATION_TREE: the allocation tree of the live objects of a class set. */
    public static AbstractAllocations heapTree(DumpSession session, HeapAllocationTreeRequest request) {
        AllocationRequests a = of(session);
        return new AllocationTreeData(a.tree(a.heapAllocations(request.getClassSetId()), request.getAggregation()));
    }

    /** HEAP_ALLOCATION_HOTSPOTS: the allocation hot spots of the live objects of a class set; EXPAND_NODE expands them. */
    public static HeapDumpAllocationHotspots heapHotspots(DumpSession session, HeapAllocationHotspotsRequest request) {
        AllocationRequests a = of(session);
        CallNode tree = a.tree(a.heapAllocations(request.getClassSetId()), request.getAggregation());
        CallNode hotspots = tree == null ? null
                : new CallTreeTransformer(a.registry, new AnalysisSettings(false), false).transform(tree, AttachStatus.DEFAULT, false, true, null);
        synchronized (a) {
            a.lastHotspots = hotspots;
        }
        return new HeapDumpAllocationHotspots(hotspots, hotspots == null ? 0 : hotspots.getValue());
    }

    /** EXPAND_NODE: the hot spot of the last allocation hot spots with its callers, null when there is none. */
    public static ExpandNodeData expand(DumpSession session, ExpandNodeRequest request) {
        AllocationRequests a = of(session);
        CallNode hotspots;
        synchronized (a) {
            hotspots = a.lastHotspots;
        }
        return new ExpandNodeData(hotspots == null ? null : hotspots.findChild(request.methodId(), (short) 0));
    }

    /** HEAP_DUMP_SET with a HeapSetRequest: the objects of the class set allocated along the traces. */
    public static HeapObjectData objectsAt(DumpSession session, HeapSetRequest request) {
        AllocationRequests a = of(session);
        HeapEngine engine = HeapEngine.of(session.heap());
        BitSet set = engine.set(request.getClassSetId());
        BitSet result = new BitSet(engine.objectCount());
        Map<long[], long[]> aggregated = new HashMap<>();
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
            long[] site = a.sites().get(engine.objectId(i));
            if (site == null) continue;
            long[] stack = aggregated.computeIfAbsent(site, s -> a.aggregate(s, request.getAggregation()));
            boolean match = false;
            if (request instanceof HeapHotspotSetRequest) {
                for (List<StackFrameRecord> trace : ((HeapHotspotSetRequest) request).getTraces()) match |= startsWith(stack, trace);
            } else {
                long[] path = reverse(stack);
                for (HeapCallTreeSetRequest.Trace trace : ((HeapCallTreeSetRequest) request).getTraces()) {
                    match |= startsWith(path, trace.getFrames()) && (trace.isSubtree() || path.length == trace.getFrames().size());
                }
            }
            if (match) result.set(i);
        }
        return new HeapObjectData(engine.register(result), result.cardinality(), engine.shallowSize(result), engine.classesWithInstances(result), null);
    }

    // ---- data

    private synchronized List<Allocation> recorded() {
        if (recorded != null) return recorded;
        List<RecordedEvent> events = session.jfrEvents();
        boolean tlab = events.stream().anyMatch(e -> e.getEventType().getName().equals(IN_NEW_TLAB) || e.getEventType().getName().equals(OUTSIDE_TLAB));
        Map<RecordedStackTrace, long[]> stacks = new HashMap<>();
        List<Allocation> result = new ArrayList<>();
        // A thread's first sample (by time, the file's order is not) weighs what the thread allocated since it started (on
        // JDK 17: since its last sample of an earlier recording): what it had allocated at the recording start (its first
        // jdk.ThreadAllocationStatistics; nothing when it started while recording, that is when its jdk.ThreadStart comes
        // before those statistics) is taken off, down to 0.
        BinaryOperator<RecordedEvent> earlier = (a, b) -> b.getStartTime().isBefore(a.getStartTime()) ? b : a;
        Map<Long, RecordedEvent> firstStatistics = new HashMap<>();
        Map<Long, RecordedEvent> started = new HashMap<>();
        Map<Long, RecordedEvent> firstSample = new HashMap<>();
        for (RecordedEvent event : events) {
            String name = event.getEventType().getName();
            if (name.equals(STATISTICS)) firstStatistics.merge(event.getThread("thread").getJavaThreadId(), event, earlier);
            if (name.equals("jdk.ThreadStart")) started.put(event.getThread("thread").getJavaThreadId(), event);
            if (name.equals(SAMPLE)) firstSample.merge(event.getThread().getJavaThreadId(), event, earlier);
        }
        Map<Long, Long> allocatedBefore = new HashMap<>();
        firstStatistics.forEach((threadId, statistics) -> {
            RecordedEvent start = started.get(threadId);
            if (start == null || !start.getStartTime().isBefore(statistics.getStartTime())) allocatedBefore.put(threadId, statistics.getLong("allocated"));
        });
        for (RecordedEvent event : events) {
            String name = event.getEventType().getName();
            long bytes;
            if (tlab && name.equals(IN_NEW_TLAB)) {
                bytes = event.getLong("tlabSize");
            } else if (tlab && name.equals(OUTSIDE_TLAB)) {
                bytes = event.getLong("allocationSize");
            } else if (!tlab && name.equals(SAMPLE)) {
                long threadId = event.getThread().getJavaThreadId();
                bytes = Math.max(0, event.getLong("weight") - (event == firstSample.get(threadId) ? allocatedBefore.getOrDefault(threadId, 0L) : 0));
            } else {
                continue;
            }
            RecordedClass type = event.getClass("objectClass");
            RecordedStackTrace trace = event.getStackTrace();
            long[] frames = trace == null ? NO_FRAMES : stacks.computeIfAbsent(trace, this::frames);
            Allocation allocation = new Allocation(frames, classDesc(type == null ? "unknown" : javaName(type.getName())));
            allocation.bytes = bytes;
            allocation.count = 1;
            result.add(allocation);
        }
        recorded = result;
        return result;
    }

    private long[] frames(RecordedStackTrace trace) {
        List<Long> ids = new ArrayList<>();
        for (RecordedFrame frame : trace.getFrames()) {
            RecordedMethod method = frame.getMethod();
            if (!frame.isJavaFrame() || method == null) continue;
            ids.add(registry.internMethod(method.getType().getName(), method.getName(), method.getDescriptor(),
                    method.isHidden() ? FrameType.HIDDEN : FrameType.JVM));
        }
        return ids.stream().mapToLong(Long::longValue).toArray();
    }

    /** "[B" -> "byte[]", "[Ljava.lang.String;" -> "java.lang.String[]"; other names unchanged. */
    private static String javaName(String name) {
        int dims = 0;
        while (dims < name.length() && name.charAt(dims) == '[') dims++;
        if (dims == 0) return name;
        String element = name.substring(dims);
        switch (element) {
            case "Z": element = "boolean"; break;
            case "B": element = "byte"; break;
            case "C": element = "char"; break;
            case "S": element = "short"; break;
            case "I": element = "int"; break;
            case "J": element = "long"; break;
            case "F": element = "float"; break;
            case "D": element = "double"; break;
            default:
                if (element.startsWith("L") && element.endsWith(";")) element = element.substring(1, element.length() - 1);
                element = element.replace('/', '.');
        }
        return element + "[]".repeat(dims);
    }

    private synchronized ClassDescriptor classDesc(String name) {
        return classes.computeIfAbsent(name, n -> new ClassDescriptor(classes.size() + 1, FrameType.JVM, n, false));
    }

    /** The allocation sites by HPROF object id, from snapshot.json "allocationSites". */
    private synchronized Map<Long, long[]> sites() {
        if (sitesByObject != null) return sitesByObject;
        Map<Long, long[]> result = new HashMap<>();
        JsonNode json = session.jps();
        if (json != null) {
            for (JsonNode site : json.path("allocationSites")) {
                List<Long> ids = new ArrayList<>();
                for (JsonNode frame : site.path("stack")) ids.add(registry.internMethodSpec(frame.asString()));
                long[] frames = ids.stream().mapToLong(Long::longValue).toArray();
                for (JsonNode object : site.path("objects")) result.put(object.asLong(), frames);
            }
        }
        sitesByObject = result;
        return result;
    }

    /** The live objects of a set grouped by allocation site and class, with their shallow sizes. */
    private List<Allocation> heapAllocations(int setId) {
        HeapEngine engine = HeapEngine.of(session.heap());
        Map<long[], Map<ClassDescriptor, Allocation>> bySite = new HashMap<>();
        BitSet set = engine.set(setId);
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
            long[] site = sites().getOrDefault(engine.objectId(i), NO_FRAMES);
            ClassDescriptor type = engine.classOf(i);
            Allocation allocation = bySite.computeIfAbsent(site, s -> new HashMap<>()).computeIfAbsent(type, t -> new Allocation(site, t));
            allocation.bytes += engine.shallowSizeOf(i);
            allocation.count++;
        }
        List<Allocation> result = new ArrayList<>();
        bySite.values().forEach(m -> result.addAll(m.values()));
        return result;
    }

    // ---- trees and stacks

    /** The top-down tree (outermost frame first) of the allocations, null when there are none. */
    private CallNode tree(List<Allocation> allocations, AggregationType aggregation) {
        CallNode root = new CallNode(0L, (short) 0);
        Map<long[], long[]> aggregated = new HashMap<>();
        for (Allocation allocation : allocations) {
            long[] stack = aggregated.computeIfAbsent(allocation.frames, f -> aggregate(f, aggregation));
            CallNode node = root;
            node.addValue(allocation.bytes);
            node.addCallCount(allocation.count);
            if (stack.length == 0) {
                node = node.getOrAddChild(0L, (short) 0);
                node.addValue(allocation.bytes);
                node.addCallCount(allocation.count);
            }
            for (int k = stack.length - 1; k >= 0; k--) {
                node = node.getOrAddChild(stack[k], (short) 0);
                node.addValue(allocation.bytes);
                node.addCallCount(allocation.count);
            }
        }
        return root.getChildCount() == 0 ? null : root;
    }

    /** The frames at an aggregation level, repeats of one class, package or component merged. */
    private long[] aggregate(long[] frames, AggregationType aggregation) {
        if (aggregation == null || aggregation == AggregationType.NONE) return frames;
        List<Long> ids = new ArrayList<>();
        for (long frame : frames) {
            long id = aggregatedId(frame, aggregation);
            if (ids.isEmpty() || ids.get(ids.size() - 1) != id) ids.add(id);
        }
        return ids.stream().mapToLong(Long::longValue).toArray();
    }

    private long aggregatedId(long methodId, AggregationType aggregation) {
        ClassInfo info = registry.lookup(methodId);
        if (info == null || info.getClassDesc() == null || info.getClassDesc().frameType() != FrameType.JVM) return methodId;
        String name = aggregation.aggregate(info.getClassDesc().getName(), info.getMethodName());
        return registry.internMethod("", name, "", FrameType.AGGREGATED);
    }

    private static boolean startsWith(long[] stack, List<StackFrameRecord> trace) {
        if (trace.size() > stack.length) return false;
        for (int k = 0; k < trace.size(); k++) {
            if (stack[k] != trace.get(k).methodId()) return false;
        }
        return true;
    }

    private static long[] reverse(long[] stack) {
        long[] result = new long[stack.length];
        for (int k = 0; k < stack.length; k++) result[k] = stack[stack.length - 1 - k];
        return result;
    }
}
