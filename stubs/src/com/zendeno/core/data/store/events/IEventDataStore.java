// Stand-in for the profiler host's probe event store (the host can't be had): the probe data of a
// loaded snapshot, read once per session. A .jps carries it in snapshot.json under "probes" (see the
// README: events, control objects, leak records, column and type metadata, metrics, stacks); a JFR
// recording (a .jfr file or the recording of a .jps) gives the file and socket probes from its
// jdk.FileRead/FileWrite and jdk.SocketRead/SocketWrite events. Times are epoch microseconds.
package com.zendeno.core.data.store.events;

import com.zendeno.agent.AgentProbe;
import com.zendeno.agent.probe.ProbeInfo;
import com.zendeno.agent.probe.event.RecordingMode;
import com.zendeno.agent.probe.event.UncollectedRecord;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.spec.LeakProbeSpec;
import com.zendeno.agent.probe.structures.FieldKind;
import com.zendeno.agent.probe.structures.PayloadMetric;
import com.zendeno.agent.probe.structures.ProbeCounterType;
import com.zendeno.agent.probe.structures.SpecialEventMeta;
import com.zendeno.core.model.session.SnapshotClassRegistry;
import com.zendeno.core.probe.ControlObject;
import com.zendeno.core.session.DumpSession;
import com.zendeno.core.snapshot.BackTraceNode;
import com.zendeno.core.time.TimestampRange;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedStackTrace;
import jdk.jfr.consumer.RecordedThread;
import tools.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Builds one store per session, cached in a weak map keyed by the session, so repeated of() calls
 * reuse the parsed data until the session is collected. The constructor first reads every JSON
 * probe and then the JFR events; file or socket JFR events are used only when the JSON gave no
 * probe under that key. Both paths end in addProbe, which sorts a probe's events by start time and
 * keeps their stack arrays in the same order, so getStack(i) matches getEvents().get(i). Stack
 * frames are interned in the registry as method id and line pairs, and shared back-trace nodes are
 * keyed by parent id, method id and line, so equal stacks get the same id. endTime grows to cover
 * the latest event end, control-object open or close, and queries find a probe by key, then by
 * class name or probe name.
 */
public final class IEventDataStore {
    /** The events, control objects and leak records of one probe. */
    public static final class ProbeData {
        private final ProbeInfo info;
        private final List<ProbeEvent> events;
        private final List<ControlObject> controlObjects;
        private final List<UncollectedRecord> leaks;
        private final List<long[]> eventStacks;

        ProbeData(ProbeInfo info, List<ProbeEvent> events, List<ControlObject> controlObjects,
                  List<UncollectedRecord> leaks, List<long[]> eventStacks) {
            this.info = info;
            this.events = events;
            this.controlObjects = controlObjects;
            this.leaks = leaks;
            this.eventStacks = eventStacks;
        }

        public ProbeInfo getInfo() { return info; }
        public List<ProbeEvent> getEvents() { return events; }
        /** The frames (method id, line; outermost first) of event i, empty without a stack. */
        public long[] getStack(int i) { return eventStacks.get(i); }

        /** The leak recording (a LeakProbeSpec), null when the probe recorded no leaks. */
        public Object getSpec() { return leaks == null ? null : new LeakProbeSpec(leaks); }
    }

    /** The last recorded time of a probe. */
    public static final class ValueArray {
        private final long lastValue;

        ValueArray(long lastValue) { this.lastValue = lastValue; }

        public long getLastValue() { return lastValue; }
    }

    /** The recording state of a probe. */
    public static final class ProbeState {
        private final long startTime;

        ProbeState(long startTime) { this.startTime = startTime; }

        /** When the probe's recording started (the recording start). */
        public long startTime() { return startTime; }
    }

    /** The recorded back traces by id. */
    public static final class BackTraceTable {
        private final Map<Integer, BackTraceNode> nodes;

        BackTraceTable(Map<Integer, BackTraceNode> nodes) { this.nodes = nodes; }

        public BackTraceNode find(int id) { return nodes.get(id); }
        public BackTraceTable table() { return this; }
    }

    private static final Map<DumpSession, IEventDataStore> STORES = new WeakHashMap<>();

    private final SnapshotClassRegistry registry;
    private final Map<String, ProbeData> probes = new LinkedHashMap<>();
    private final Map<Long, String> threadNames = new HashMap<>();
    private final Map<Integer, BackTraceNode> backTraces = new HashMap<>();
    private final Map<String, BackTraceNode> backTraceKeys = new HashMap<>();
    private final BackTraceNode backTraceRoot = new BackTraceNode(0, null, 0, 0);
    private final long startTime;
    private long endTime;

    /** The store of [session], read on first use; method ids are interned in the session's class registry. */
    public static IEventDataStore of(DumpSession session) {
        return of(session, session.getClassRegistry());
    }

    /** The store of [session]; on first use its method ids are interned in [registry] (a new one when null). */
    public static synchronized IEventDataStore of(DumpSession session, SnapshotClassRegistry registry) {
        IEventDataStore store = STORES.get(session);
        if (store == null) {
            store = new IEventDataStore(session, registry != null ? registry : new SnapshotClassRegistry());
            STORES.put(session, store);
        }
        return store;
    }

    private IEventDataStore(DumpSession session, SnapshotClassRegistry registry) {
        this.registry = registry;
        this.startTime = session.startTimeMillis() * 1000;
        this.endTime = startTime + session.durationMicros();
        JsonNode jps = session.jps();
        if (jps != null) {
            for (Map.Entry<String, JsonNode> entry : jps.path("probes").properties()) {
                readJsonProbe(entry.getKey(), entry.getValue(), jps.path("probeTelemetries").path(entry.getKey()));
            }
        }
        readJfr(session.jfrEvents());
    }

    // ---- queries ----

    /** The recorded probes by key. */
    public Map<String, ProbeInfo> probeInfos() {
        Map<String, ProbeInfo> infos = new LinkedHashMap<>();
        probes.forEach((key, data) -> infos.put(key, data.info));
        return infos;
    }

    /** The data of the probe with the given key, class name or script name; null when not recorded. */
    public ProbeData getProbeData(String name) {
        if (name == null) {
            return null;
        }
        ProbeData data = probes.get(name);
        if (data != null) {
            return data;
        }
        for (ProbeData candidate : probes.values()) {
            if (name.equals(candidate.info.getClassName()) || name.equals(candidate.info.getName())) {
                return candidate;
            }
        }
        return null;
    }

    /** Calls [consumer] for each event of the probe in start order. The filter and flag are not used by the stand-in. */
    public void forEach(String name, Object filter, boolean flag, Consumer<ProbeEvent> consumer) {
        ProbeData data = getProbeData(name);
        if (data != null) {
            data.events.forEach(consumer);
        }
    }

    /**
     * Calls [onOpen] for each control object of the probe that is still open and [onClose] for each
     * closed one, in open order, until [cancelled] answers true. The other arguments are not used by
     * the stand-in.
     */
    public void forEachControlObject(String name, boolean flag, Object filter, BooleanSupplier cancelled,
                                     Consumer<ControlObject> onOpen, Consumer<ControlObject> onClose, Object extra) {
        ProbeData data = getProbeData(name);
        if (data == null) {
            return;
        }
        for (ControlObject object : data.controlObjects) {
            if (cancelled != null && cancelled.getAsBoolean()) {
                return;
            }
            (object.isClosed() ? onClose : onOpen).accept(object);
        }
    }

    public TimestampRange getTimestampRange() {
        return new TimestampRange(startTime, endTime, id -> backTraces.get(id));
    }

    /** The probe's last recorded time (the end of the recording), null when the probe was not recorded. */
    public ValueArray getValueArray(String name) {
        ProbeData data = getProbeData(name);
        if (data == null) {
            return null;
        }
        return new ValueArray(endTime);
    }

    public ProbeState probeState(String name) {
        return getProbeData(name) == null ? null : new ProbeState(startTime);
    }

    public BackTraceTable backTraces() {
        return new BackTraceTable(backTraces);
    }

    /** The registry the method ids of stacks and payload trees are interned in. */
    public SnapshotClassRegistry methodTable() {
        return registry;
    }

    public String threadName(long threadId) {
        return threadNames.get(threadId);
    }

    public long getStartTime() {
        return startTime;
    }

    // ---- reading .jps probes ----

    /** [telemetries] are the probe's saved telemetries, whose names its ProbeInfo carries in their order. */
    private void readJsonProbe(String key, JsonNode node, JsonNode telemetries) {
        String className = text(node, "className");
        if (className == null) {
            className = key;
            for (AgentProbe probe : AgentProbe.values()) {
                if (probe.getShortName().equals(key)) {
                    className = probe.getClassName();
                }
            }
        }
        List<PayloadMetric> metrics = new ArrayList<>();
        Map<String, Integer> metricIds = new HashMap<>();
        for (JsonNode m : node.path("metrics")) {
            PayloadMetric metric = new PayloadMetric(100 + metrics.size(), m.path("name").asString(""), ProbeCounterType.parse(text(m, "type")));
            metricIds.put(metric.getName(), metric.getId());
            metrics.add(metric);
        }
        List<String> sumNames = strings(node.path("sumNames"));
        SpecialEventMeta meta = new SpecialEventMeta(columns(node.path("columns")), strings(node.path("eventTypes")),
                strings(node.path("customEventTypes")),
                node.path("throughput").asBoolean(false) ? RecordingMode.THROUGHPUT : RecordingMode.DURATION, sumNames);

        List<ProbeEvent> events = new ArrayList<>();
        List<long[]> stacks = new ArrayList<>();
        for (JsonNode e : node.path("events")) {
            long threadId = e.path("threadId").asLong(0);
            if (e.hasNonNull("thread")) {
                threadNames.put(threadId, e.get("thread").asString());
            }
            Map<Integer, Long> metricValues = new HashMap<>();
            for (Map.Entry<String, JsonNode> mv : e.path("metrics").properties()) {
                Integer id = metricIds.get(mv.getKey());
                if (id != null) {
                    metricValues.put(id, mv.getValue().asLong());
                }
            }
            List<ProbeEvent> secondary = null;
            if (e.has("secondaryEvents")) {
                secondary = new ArrayList<>();
                for (JsonNode s : e.get("secondaryEvents")) {
                    secondary.add(new ProbeEvent(0, s.path("duration").asLong(0), 0, threadId, 0, text(s, "description"),
                            null, 0, null, null));
                }
            }
            long[] stack = jsonStack(e.path("stack"));
            long start = startTime + e.path("start").asLong(0);
            long duration = e.path("duration").asLong(0);
            int type = e.path("type").asInt(0);
            int controlObject = e.path("controlObject").asInt(0);
            String description = text(e, "description");
            List<Object> values = values(e.path("values"));
            double throughput = e.path("throughput").asDouble(0);
            events.add(stack.length > 0
                    ? new UncollectedRecord(start, duration, type, threadId, controlObject, description, values, throughput,
                        metricValues, secondary, backTraceId(stack))
                    : new ProbeEvent(start, duration, type, threadId, controlObject, description, values, throughput,
                        metricValues, secondary));
            stacks.add(stack);
            endTime = Math.max(endTime, start + duration);
        }

        List<ControlObject> controlObjects = new ArrayList<>();
        for (JsonNode c : node.path("controlObjects")) {
            long open = startTime + c.path("open").asLong(0);
            long close = c.hasNonNull("close") ? startTime + c.get("close").asLong() : Long.MIN_VALUE;
            ControlObject object = new ControlObject(c.path("id").asInt(0), text(c, "name"), open, close,
                    values(c.path("data")), c.path("sumNameIndex").asInt(-1), sumNames.size());
            // The counters sum the object's events (its type 1 open event aside) in the slot of the event type.
            for (ProbeEvent event : events) {
                if (event.controlObjectId() == object.getId() && event.type() != 1) {
                    object.count(event.type(), event.duration(), (long) event.throughput());
                }
            }
            controlObjects.add(object);
            endTime = Math.max(endTime, Math.max(open, close));
        }
        controlObjects.sort(Comparator.comparingLong(ControlObject::getOpenTime));

        List<UncollectedRecord> leaks = null;
        List<SpecialEventMeta> special = Collections.emptyList();
        if (node.has("leaks")) {
            leaks = new ArrayList<>();
            for (JsonNode l : node.get("leaks")) {
                long[] stack = jsonStack(l.path("stack"));
                leaks.add(new UncollectedRecord(text(l, "name"), startTime + l.path("open").asLong(0), l.path("age").asLong(0),
                        values(l.path("values")), stack.length > 0 ? backTraceId(stack) : 0));
            }
            special = List.of(new SpecialEventMeta(columns(node.path("leakColumns")), null, null, null, null));
        }
        ProbeInfo info = new ProbeInfo(key, text(node, "name"), className, meta, columns(node.path("controlObjectColumns")),
                special, sumNames, metrics, !events.isEmpty(), !controlObjects.isEmpty(), leaks != null && !leaks.isEmpty());
        List<ProbeInfo.TelemetryName> telemetryNames = new ArrayList<>();
        for (JsonNode telemetry : telemetries) {
            telemetryNames.add(new ProbeInfo.TelemetryName(0, telemetry.path("name").asString("")));
        }
        info.setTelemetries(telemetryNames);
        addProbe(key, info, events, stacks, controlObjects, leaks);
    }

    private void addProbe(String key, ProbeInfo info, List<ProbeEvent> events, List<long[]> stacks,
                          List<ControlObject> controlObjects, List<UncollectedRecord> leaks) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            order.add(i);
        }
        order.sort(Comparator.comparingLong(i -> events.get(i).startTime()));
        List<ProbeEvent> sortedEvents = new ArrayList<>();
        List<long[]> sortedStacks = new ArrayList<>();
        for (int i : order) {
            sortedEvents.add(events.get(i));
            sortedStacks.add(stacks.get(i));
        }
        probes.put(key, new ProbeData(info, sortedEvents, controlObjects, leaks, sortedStacks));
    }

    /** Frames given top first as "pkg.Class.method(signature)" with an optional ":line"; returned outermost first. */
    private long[] jsonStack(JsonNode stack) {
        int n = stack.size();
        long[] frames = new long[n * 2];
        for (int i = 0; i < n; i++) {
            String spec = stack.get(i).asString("");
            int line = 0;
            int colon = spec.lastIndexOf(':');
            if (colon > 0 && spec.substring(colon + 1).matches("\\d+")) {
                line = Integer.parseInt(spec.substring(colon + 1));
                spec = spec.substring(0, colon);
            }
            int at = (n - 1 - i) * 2;
            frames[at] = registry.internMethodSpec(spec);
            frames[at + 1] = line;
        }
        return frames;
    }

    /** The id of the back trace of [stack] (outermost first), its top frame's node. */
    private int backTraceId(long[] stack) {
        BackTraceNode node = backTraceRoot;
        for (int i = 0; i < stack.length; i += 2) {
            String key = node.getId() + ":" + stack[i] + ":" + stack[i + 1];
            BackTraceNode child = backTraceKeys.get(key);
            if (child == null) {
                child = new BackTraceNode(backTraces.size() + 1, node, stack[i], (int) stack[i + 1]);
                backTraceKeys.put(key, child);
                backTraces.put(child.getId(), child);
            }
            node = child;
        }
        return node.getId();
    }

    private static List<SpecialEventMeta.Column> columns(JsonNode array) {
        List<SpecialEventMeta.Column> columns = new ArrayList<>();
        for (JsonNode c : array) {
            columns.add(new SpecialEventMeta.Column(c.path("name").asString(""), FieldKind.parse(text(c, "kind"))));
        }
        return columns;
    }

    private static List<String> strings(JsonNode array) {
        List<String> list = new ArrayList<>();
        for (JsonNode s : array) {
            list.add(s.asString(""));
        }
        return list;
    }

    private static List<Object> values(JsonNode array) {
        List<Object> list = new ArrayList<>();
        for (JsonNode v : array) {
            list.add(v.isNull() ? null : v.isIntegralNumber() ? (Object) v.asLong() : v.isNumber() ? (Object) v.asDouble()
                    : v.isBoolean() ? (Object) v.asBoolean() : v.asString());
        }
        return list;
    }

    private static String text(JsonNode node, String key) {
        JsonNode value = node.get(key);
        return value == null || value.isNull() ? null : value.asString();
    }

    // ---- reading JFR file and socket I/O ----

    private void readJfr(List<RecordedEvent> recorded) {
        Map<String, List<RecordedEvent>> byProbe = new LinkedHashMap<>();
        for (RecordedEvent event : recorded) {
            String type = event.getEventType().getName();
            String probe = type.equals("jdk.FileRead") || type.equals("jdk.FileWrite") ? "file"
                    : type.equals("jdk.SocketRead") || type.equals("jdk.SocketWrite") ? "socket" : null;
            if (probe != null && !probes.containsKey(probe)) {
                byProbe.computeIfAbsent(probe, k -> new ArrayList<>()).add(event);
            }
        }
        for (Map.Entry<String, List<RecordedEvent>> entry : byProbe.entrySet()) {
            String key = entry.getKey();
            PayloadMetric bytes = new PayloadMetric(100, "Bytes", ProbeCounterType.BYTES);
            List<ProbeEvent> events = new ArrayList<>();
            List<long[]> stacks = new ArrayList<>();
            for (RecordedEvent event : entry.getValue()) {
                String type = event.getEventType().getName();
                boolean write = type.endsWith("Write");
                long transferred = event.getLong(write ? "bytesWritten" : "bytesRead");
                String description = key.equals("file") ? event.getString("path")
                        : event.getString("host") + ":" + event.getInt("port");
                if (description == null || description.isEmpty() || description.startsWith(":")) {
                    description = key.equals("file") ? event.getString("path") : event.getString("address") + ":" + event.getInt("port");
                }
                RecordedThread thread = event.getThread();
                long threadId = thread != null ? thread.getJavaThreadId() : 0;
                if (thread != null) {
                    threadNames.put(threadId, thread.getJavaName());
                }
                long[] stack = jfrStack(event.getStackTrace());
                long start = event.getStartTime().getEpochSecond() * 1_000_000 + event.getStartTime().getNano() / 1000;
                long duration = event.getDuration().toNanos() / 1000;
                Map<Integer, Long> metricValues = Map.of(bytes.getId(), Math.max(0, transferred));
                events.add(stack.length > 0
                        ? new UncollectedRecord(start, duration, write ? 1 : 0, threadId, 0, description, null, Math.max(0, transferred),
                            metricValues, null, backTraceId(stack))
                        : new ProbeEvent(start, duration, write ? 1 : 0, threadId, 0, description, null, Math.max(0, transferred),
                            metricValues, null));
                stacks.add(stack);
            }
            SpecialEventMeta meta = new SpecialEventMeta(null, List.of("Read", "Write"), null, RecordingMode.THROUGHPUT, null);
            addProbe(key, new ProbeInfo(key, "", AgentProbe.valueOf(key.toUpperCase()).getClassName(), meta, Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyList(), List.of(bytes), !events.isEmpty(), false, false),
                    events, stacks, Collections.emptyList(), null);
        }
    }

    private long[] jfrStack(RecordedStackTrace trace) {
        if (trace == null) {
            return new long[0];
        }
        List<RecordedFrame> frames = trace.getFrames();
        int n = frames.size();
        long[] result = new long[n * 2];
        for (int i = 0; i < n; i++) {
            RecordedFrame frame = frames.get(i);
            String className = frame.getMethod().getType().getName();
            int at = (n - 1 - i) * 2;
            result[at] = registry.internMethodSpec(className + "." + frame.getMethod().getName() + frame.getMethod().getDescriptor());
            result[at + 1] = Math.max(0, frame.getLineNumber());
        }
        return result;
    }
}
