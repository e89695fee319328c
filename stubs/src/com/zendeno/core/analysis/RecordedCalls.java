// Stand-in for the profiler host's call tree store (the host can't be had): the call trees of a
// loaded snapshot per thread and thread state, and the answers to the INVOCATION_TREE, FIND_THREAD,
// FIND_THREADS and OUTLIER_DETECTION requests.
//
// The threads are those of the trees and of the probe events.
//
// From a JFR recording: jdk.ExecutionSample stacks give the running tree (1 per sample); the stacks
// of jdk.ThreadPark, jdk.JavaMonitorWait and jdk.ThreadSleep give the waiting tree, jdk.JavaMonitorEnter
// the blocked tree and jdk.SocketRead/jdk.SocketWrite the net I/O tree, the events of one stack weighted by
// their summed duration in sampling periods (jdk.ExecutionSample's "period" setting), so all trees count samples;
// ALL (wall clock) is their sum. From a .jps with a "callTree" entry (see jps-format/calltree.md):
// instrumented trees in µs with invocation counts and the slowest invocation per node.
package com.zendeno.core.analysis;

import com.zendeno.core.analysis.threads.ThreadBreakdown;
import com.zendeno.core.comm.data.InvocationTreeData;
import com.zendeno.core.comm.data.OutlierDetectionData;
import com.zendeno.core.comm.request.FindThreadRequest;
import com.zendeno.core.comm.request.FindThreadsRequest;
import com.zendeno.core.comm.request.InvocationTreeRequest;
import com.zendeno.core.comm.request.OutlierDetectionRequest;
import com.zendeno.core.config.session.ExceptionalTimeType;
import com.zendeno.core.data.store.events.IEventDataStore;
import com.zendeno.core.model.CallNode;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.StackFrameRecord;
import com.zendeno.core.model.ThreadInfo;
import com.zendeno.core.model.ThreadState;
import com.zendeno.core.model.aggregation.AggregationType;
import com.zendeno.core.model.session.SnapshotClassRegistry;
import com.zendeno.core.session.DumpSession;
import com.zendeno.core.tree.FrameType;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedMethod;
import jdk.jfr.consumer.RecordedStackTrace;
import jdk.jfr.consumer.RecordedThread;
import tools.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class RecordedCalls {
    private static final Map<DumpSession, RecordedCalls> CACHE = new WeakHashMap<>();
    private static final ExceptionalTimeType[] STATES = {
            ExceptionalTimeType.RUNNING, ExceptionalTimeType.WAITING, ExceptionalTimeType.BLOCKED, ExceptionalTimeType.NET_IO};

    private final SnapshotClassRegistry registry;
    private final ThreadModel threads = new ThreadModel();
    private final Map<Long, EnumMap<ExceptionalTimeType, CallNode>> trees = new LinkedHashMap<>();
    private final Map<Long, long[]> methodStats = new LinkedHashMap<>();
    private final Map<String, Long> frameIds = new HashMap<>();
    private final Map<String, Long> aggregateIds = new HashMap<>();
    private boolean instrumented;
    private long samplingPeriodMicros;

    public static RecordedCalls of(DumpSession session) {
        synchronized (CACHE) {
            return CACHE.computeIfAbsent(session, RecordedCalls::new);
        }
    }

    private RecordedCalls(DumpSession session) {
        registry = session.getClassRegistry();
        long vmStartMicros = session.jvmStartMillis() * 1000;
        JsonNode jps = session.jps();
        JsonNode callTree = jps == null ? null : jps.get("callTree");
        if (callTree != null && callTree.isArray()) {
            instrumented = true;
            readJps(callTree);
        }
        readJfr(session.jfrEvents(), vmStartMicros);
        IEventDataStore store = IEventDataStore.of(session);
        for (String probe : store.probeInfos().keySet()) {
            store.forEach(probe, null, false, e -> threads.getOrAdd(e.threadId(), store.threadName(e.threadId()), null, false));
        }
    }

    public ThreadModel threads() {
        return threads;
    }

    /** True when the trees come from instrumentation (µs with invocation counts), false for samples. */
    public boolean isInstrumented() {
        return instrumented;
    }

    // ---- requests

    public static InvocationTreeData invocationTree(DumpSession session, InvocationTreeRequest request) {
        RecordedCalls calls = of(session);
        CallNode tree = new CallNode();
        for (long threadId : calls.selectedThreads(request.getThreads())) {
            mergeInto(tree, calls.stateTree(threadId, request.getState()));
        }
        return new InvocationTreeData(calls.aggregate(tree, request.getAggregation()));
    }

    /** The value of the node at the call path of the request in each thread's tree. */
    public static ThreadBreakdown findThread(DumpSession session, FindThreadRequest request) {
        RecordedCalls calls = of(session);
        InvocationTreeRequest treeRequest = request.getTree();
        List<ThreadBreakdown.ThreadTime> result = new ArrayList<>();
        for (long threadId : calls.selectedThreads(treeRequest.getThreads())) {
            CallNode node = calls.aggregate(calls.stateTree(threadId, treeRequest.getState()), treeRequest.getAggregation());
            for (StackFrameRecord frame : request.getPath()) {
                node = node.findChild(frame.methodId(), (short) frame.lineNumber());
                if (node == null) break;
            }
            if (node != null && node.getValue() != 0) {
                result.add(new ThreadBreakdown.ThreadTime(threadId, node.getValue()));
            }
        }
        result.sort(Comparator.comparingLong(ThreadBreakdown.ThreadTime::getTime).reversed());
        return new ThreadBreakdown(result);
    }

    /** The self time of the hot spot frame (the first record) in each thread's tree. */
    public static ThreadBreakdown findThreads(DumpSession session, FindThreadsRequest request) {
        RecordedCalls calls = of(session);
        List<ThreadBreakdown.ThreadTime> result = new ArrayList<>();
        if (request.getFrames().isEmpty()) return new ThreadBreakdown(result);
        StackFrameRecord hotspot = request.getFrames().get(0);
        for (long threadId : calls.selectedThreads(request.getFilter().getThreads())) {
            CallNode tree = calls.aggregate(calls.stateTree(threadId, request.getFilter().getState()), request.getFilter().getAggregation());
            long self = selfTime(tree, hotspot.methodId(), (short) hotspot.lineNumber());
            if (self != 0) {
                result.add(new ThreadBreakdown.ThreadTime(threadId, self));
            }
        }
        result.sort(Comparator.comparingLong(ThreadBreakdown.ThreadTime::getTime).reversed());
        return new ThreadBreakdown(result);
    }

    public static OutlierDetectionData outliers(DumpSession session, OutlierDetectionRequest request) {
        RecordedCalls calls = of(session);
        List<OutlierDetectionData.Entry> entries = new ArrayList<>();
        for (Map.Entry<Long, long[]> e : calls.methodStats.entrySet()) {
            long[] s = e.getValue();
            if (s[2] >= request.getMinMaxMicros() && s[0] >= request.getMinCount()) {
                entries.add(new OutlierDetectionData.Entry(e.getKey(), s[1], s[0], s[2]));
            }
        }
        return new OutlierDetectionData(entries);
    }

    // ---- trees

    private List<Long> selectedThreads(Set<ThreadInfo> selection) {
        List<Long> ids = new ArrayList<>();
        for (Long id : trees.keySet()) {
            if (selection == null || selection.stream().anyMatch(t -> t.getThreadId() == id)) ids.add(id);
        }
        return ids;
    }

    /** A fresh copy of a thread's tree for [state]; ALL sums the states. */
    private CallNode stateTree(long threadId, ExceptionalTimeType state) {
        EnumMap<ExceptionalTimeType, CallNode> byState = trees.get(threadId);
        CallNode result = new CallNode();
        if (byState == null) return result;
        for (ExceptionalTimeType s : STATES) {
            if (state == ExceptionalTimeType.ALL || state == s) {
                CallNode tree = byState.get(s);
                if (tree != null) mergeInto(result, tree);
            }
        }
        return result;
    }

    private static void mergeInto(CallNode target, CallNode source) {
        target.addValue(source.getValue());
        target.addCallCount(source.getCount());
        for (CallNode child : source.children()) {
            mergeInto(target.getOrAddChild(child.methodId(), child.getLineNumber()), child);
        }
    }

    private static long selfTime(CallNode node, long methodId, short lineNumber) {
        long sum = 0;
        for (CallNode child : node.children()) {
            if (child.methodId() == methodId && child.getLineNumber() == lineNumber) {
                sum += child.getValue() - child.childrenValue();
            }
            sum += selfTime(child, methodId, lineNumber);
        }
        return sum;
    }

    /** The tree with each frame replaced by its class, package or component; nested frames of one entry merge. */
    private synchronized CallNode aggregate(CallNode tree, AggregationType aggregation) {
        if (aggregation == null || aggregation == AggregationType.NONE) return tree;
        CallNode result = new CallNode();
        result.assignValue(tree.getValue());
        result.setCallCount(tree.getCount());
        aggregateChildren(tree, result, aggregation);
        return result;
    }

    private void aggregateChildren(CallNode source, CallNode target, AggregationType aggregation) {
        for (CallNode child : source.children()) {
            long id = aggregatedId(child.methodId(), aggregation);
            if (target.getParent() != null && target.methodId() == id) {
                aggregateChildren(child, target, aggregation);
            } else {
                CallNode node = target.getOrAddChild(id, (short) 0);
                node.addValue(child.getValue());
                node.addCallCount(child.getCount());
                aggregateChildren(child, node, aggregation);
            }
        }
    }

    private long aggregatedId(long methodId, AggregationType aggregation) {
        ClassInfo info = registry.lookup(methodId);
        if (info == null || info.getClassDesc() == null || info.getClassDesc().frameType() != FrameType.JVM) {
            return methodId;
        }
        String name = aggregation.aggregate(info.getClassDesc().getName(), info.getMethodName());
        return aggregateIds.computeIfAbsent(aggregation + ":" + name,
                k -> registry.internMethod("", name, "", FrameType.AGGREGATED));
    }

    // ---- .jps

    private void readJps(JsonNode callTree) {
        for (JsonNode thread : callTree) {
            long threadId = thread.path("threadId").asLong();
            String group = thread.hasNonNull("group") ? thread.get("group").asString() : null;
            threads.getOrAdd(threadId, thread.path("name").asString(), group, thread.path("virtual").asBoolean(false));
            EnumMap<ExceptionalTimeType, CallNode> byState = treesOf(threadId);
            for (JsonNode node : thread.path("nodes")) {
                readJpsNode(node, byState, null);
            }
        }
    }

    private void readJpsNode(JsonNode json, EnumMap<ExceptionalTimeType, CallNode> roots, EnumMap<ExceptionalTimeType, CallNode> parents) {
        long methodId = registry.internMethodSpec(json.path("method").asString());
        long count = json.path("count").asLong(0);
        long[] times = {json.path("time").asLong(0), json.path("waiting").asLong(0), json.path("blocked").asLong(0), json.path("netIo").asLong(0)};
        EnumMap<ExceptionalTimeType, CallNode> nodes = new EnumMap<>(ExceptionalTimeType.class);
        long wall = 0;
        for (int i = 0; i < STATES.length; i++) {
            ExceptionalTimeType state = STATES[i];
            wall += times[i];
            boolean countHere = state == ExceptionalTimeType.RUNNING && count > 0;
            if (times[i] == 0 && !countHere) continue;
            CallNode parent = parents == null ? roots.get(state) : parents.get(state);
            if (parent == null) continue;
            CallNode node = parent.getOrAddChild(methodId, (short) 0);
            node.addValue(times[i]);
            if (state == ExceptionalTimeType.RUNNING) node.addCallCount(count);
            if (parents == null) roots.get(state).addValue(times[i]);
            nodes.put(state, node);
        }
        long[] stats = methodStats.computeIfAbsent(methodId, k -> new long[3]);
        stats[0] += count;
        stats[1] += wall;
        stats[2] = Math.max(stats[2], json.path("max").asLong(0));
        for (JsonNode child : json.path("children")) {
            readJpsNode(child, roots, nodes);
        }
    }

    private EnumMap<ExceptionalTimeType, CallNode> treesOf(long threadId) {
        return trees.computeIfAbsent(threadId, id -> {
            EnumMap<ExceptionalTimeType, CallNode> map = new EnumMap<>(ExceptionalTimeType.class);
            for (ExceptionalTimeType s : STATES) map.put(s, new CallNode());
            return map;
        });
    }

    // ---- JFR

    private static final class Interval {
        final long start;
        final long end;
        final ThreadState state;

        Interval(long start, long end, ThreadState state) {
            this.start = start;
            this.end = end;
            this.state = state;
        }
    }

    private static final class Sample {
        final long threadId;
        final ExceptionalTimeType state;
        final RecordedStackTrace stack;
        final long durationMicros;

        Sample(long threadId, ExceptionalTimeType state, RecordedStackTrace stack, long durationMicros) {
            this.threadId = threadId;
            this.state = state;
            this.stack = stack;
            this.durationMicros = durationMicros;
        }
    }

    private void readJfr(List<RecordedEvent> events, long vmStartMicros) {
        if (events.isEmpty()) return;
        Map<Long, String> periods = new HashMap<>();
        long executionSampleType = -1;
        List<Sample> samples = new ArrayList<>();
        Map<Long, List<Interval>> intervals = new HashMap<>();
        Map<Long, List<Long>> sampleTimes = new HashMap<>();
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        for (RecordedEvent event : events) {
            long start = micros(event.getStartTime()) - vmStartMicros;
            long end = micros(event.getEndTime()) - vmStartMicros;
            first = Math.min(first, start);
            last = Math.max(last, end);
            String name = event.getEventType().getName();
            switch (name) {
                case "jdk.ActiveSetting":
                    if ("period".equals(event.getString("name"))) {
                        periods.put(event.getLong("id"), event.getString("value"));
                    }
                    break;
                case "jdk.ExecutionSample": {
                    executionSampleType = event.getEventType().getId();
                    RecordedThread thread = event.getThread("sampledThread");
                    if (thread == null || thread.getJavaThreadId() < 0) break;
                    ThreadInfo info = addThread(thread, start);
                    samples.add(new Sample(info.getThreadId(), ExceptionalTimeType.RUNNING, event.getStackTrace(), 0));
                    sampleTimes.computeIfAbsent(info.getThreadId(), k -> new ArrayList<>()).add(start);
                    break;
                }
                case "jdk.ThreadPark":
                case "jdk.JavaMonitorWait":
                case "jdk.ThreadSleep":
                    addStateEvent(event, start, end, ExceptionalTimeType.WAITING, ThreadState.WAITING, samples, intervals);
                    break;
                case "jdk.JavaMonitorEnter":
                    addStateEvent(event, start, end, ExceptionalTimeType.BLOCKED, ThreadState.BLOCKED, samples, intervals);
                    break;
                case "jdk.SocketRead":
                case "jdk.SocketWrite":
                    addStateEvent(event, start, end, ExceptionalTimeType.NET_IO, ThreadState.NET_IO, samples, intervals);
                    break;
                case "jdk.ThreadStart": {
                    RecordedThread thread = event.getThread("thread");
                    if (thread == null || thread.getJavaThreadId() < 0) break;
                    ThreadInfo info = addThread(thread, start);
                    info.setThreadStartTime(start);
                    RecordedThread parent = event.getThread("parentThread");
                    if (parent != null && parent.getJavaThreadId() > 0) info.setCreatingThreadId(parent.getJavaThreadId());
                    break;
                }
                case "jdk.ThreadEnd": {
                    RecordedThread thread = event.getThread("thread");
                    if (thread == null || thread.getJavaThreadId() < 0) break;
                    addThread(thread, start).setThreadEndTime(start);
                    break;
                }
                default:
                    break;
            }
        }
        threads.setLastTimestamp(last);
        samplingPeriodMicros = samplingPeriod(periods.get(executionSampleType), sampleTimes);
        if (!instrumented) {
            // The events of one thread, state and stack are weighed together: their summed duration in sampling periods.
            Map<List<Object>, Sample> byStack = new LinkedHashMap<>();
            for (Sample s : samples) {
                if (s.state == ExceptionalTimeType.RUNNING) addSample(s);
                else byStack.merge(Arrays.asList(s.threadId, s.state, s.stack), s,
                        (a, b) -> new Sample(a.threadId, a.state, a.stack, a.durationMicros + b.durationMicros));
            }
            byStack.values().forEach(this::addSample);
        }
        buildTimelines(intervals, first, last);
    }

    private void addStateEvent(RecordedEvent event, long start, long end, ExceptionalTimeType state, ThreadState threadState,
                               List<Sample> samples, Map<Long, List<Interval>> intervals) {
        RecordedThread thread = event.getThread();
        if (thread == null || thread.getJavaThreadId() < 0) return;
        ThreadInfo info = addThread(thread, start);
        samples.add(new Sample(info.getThreadId(), state, event.getStackTrace(), end - start));
        intervals.computeIfAbsent(info.getThreadId(), k -> new ArrayList<>()).add(new Interval(start, end, threadState));
    }

    private ThreadInfo addThread(RecordedThread thread, long seenAt) {
        String group = thread.getThreadGroup() != null ? thread.getThreadGroup().getName() : null;
        ThreadInfo info = threads.getThreadDesc(thread.getJavaThreadId());
        if (info == null) {
            info = threads.getOrAdd(thread.getJavaThreadId(), thread.getJavaName(), group, thread.isVirtual());
            info.setThreadStartTime(seenAt);
        } else if (seenAt < info.getThreadStartTime()) {
            info.setThreadStartTime(seenAt);
        }
        return info;
    }

    /** The sampling period from the recording's setting ("20 ms"), else the smallest gap between samples of one thread. */
    private static long samplingPeriod(String setting, Map<Long, List<Long>> sampleTimes) {
        if (setting != null) {
            String[] parts = setting.trim().split("\\s+");
            try {
                double value = Double.parseDouble(parts[0]);
                String unit = parts.length > 1 ? parts[1] : "ms";
                double micros = switch (unit) {
                    case "ns" -> value / 1000;
                    case "us" -> value;
                    case "s" -> value * 1_000_000;
                    default -> value * 1000;
                };
                if (micros > 0) return Math.round(micros);
            } catch (NumberFormatException ignored) {
                // no numeric period, fall back to the samples
            }
        }
        long smallest = Long.MAX_VALUE;
        for (List<Long> times : sampleTimes.values()) {
            Collections.sort(times);
            for (int i = 1; i < times.size(); i++) {
                long gap = times.get(i) - times.get(i - 1);
                if (gap > 0) smallest = Math.min(smallest, gap);
            }
        }
        return smallest == Long.MAX_VALUE ? 0 : Math.max(1000, Math.round(smallest / 1000.0) * 1000);
    }

    private void addSample(Sample sample) {
        long weight;
        if (sample.state == ExceptionalTimeType.RUNNING) {
            weight = 1;
        } else {
            if (samplingPeriodMicros <= 0) return;
            weight = Math.round((double) sample.durationMicros / samplingPeriodMicros);
        }
        if (weight == 0 || sample.stack == null) return;
        List<RecordedFrame> frames = sample.stack.getFrames();
        CallNode node = treesOf(sample.threadId).get(sample.state);
        node.addValue(weight);
        for (int i = frames.size() - 1; i >= 0; i--) {
            RecordedFrame frame = frames.get(i);
            if (!frame.isJavaFrame() || frame.getMethod() == null) continue;
            node = node.getOrAddChild(frameId(frame.getMethod()), (short) 0);
            node.addValue(weight);
        }
    }

    private long frameId(RecordedMethod method) {
        // A hidden class's name ends in its address in this run ("Workload$$Lambda.0x...."); without it a
        // snapshot and its baseline give the same frame the same id.
        String className = method.isHidden() ? method.getType().getName().replaceFirst("[./]0x[0-9a-fA-F]+$", "") : method.getType().getName();
        String key = className + "." + method.getName() + method.getDescriptor() + (method.isHidden() ? "#hidden" : "");
        return frameIds.computeIfAbsent(key, k -> registry.internMethod(className, method.getName(), method.getDescriptor(),
                method.isHidden() ? FrameType.HIDDEN : FrameType.JVM));
    }

    private void buildTimelines(Map<Long, List<Interval>> intervals, long first, long last) {
        for (ThreadInfo info : threads.threads()) {
            List<Interval> list = intervals.getOrDefault(info.getThreadId(), Collections.emptyList());
            list.sort(Comparator.comparingLong(iv -> iv.start));
            long end = info.getThreadEndTime() >= 0 ? info.getThreadEndTime() : last;
            long cursor = Math.max(info.getThreadStartTime(), first);
            for (Interval iv : list) {
                long start = Math.max(iv.start, cursor);
                if (start >= iv.end) continue;
                if (start > cursor) info.addState(ThreadState.RUNNING, units(cursor));
                info.addState(iv.state, units(start));
                cursor = iv.end;
            }
            if (cursor < end) info.addState(ThreadState.RUNNING, units(cursor));
            if (info.getThreadEndTime() >= 0) {
                info.setState(ThreadState.DEAD);
            } else if (!info.getStateSequence().isEmpty()) {
                int lastCode = info.getStateSequence().stateAt(info.getStateSequence().size() - 1);
                for (ThreadState s : ThreadState.values()) if (s.getCode() == lastCode) info.setState(s);
            }
        }
    }

    private static int units(long micros) {
        return (int) (micros / 10_000);
    }

    private static long micros(Instant instant) {
        return instant.getEpochSecond() * 1_000_000 + instant.getNano() / 1000;
    }
}
