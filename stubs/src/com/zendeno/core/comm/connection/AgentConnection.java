// Stand-in for the profiler host's agent connection (the host can't be had): connects to a JVM's
// JMX connector (from the Attach API or the stand-in agent of prepare_profiling) and records with
// JFR through FlightRecorderMXBean - cpu (execution samples and thread states), allocations
// (jdk.ObjectAllocationSample), monitors (JavaMonitorEnter/Wait, ThreadPark with the thresholds),
// telemetries always. Thread dumps and the monitor dump come from ThreadMXBean, heap dumps from
// HotSpotDiagnosticMXBean, MBean snapshots from the MBean server. Timer and threshold triggers of
// the session's probe configuration fire here, polling the JVM. On save, the JFR recording and the
// session's data are written as the stand-in .jps (snapshot.json, recording.jfr, heap.hprof).
package com.zendeno.core.comm.connection;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.core.comm.RequestType;
import com.zendeno.core.comm.handlers.RecorderProvider;
import com.zendeno.core.comm.provider.DataProvider;
import com.zendeno.core.comm.requests.AttachOptions;
import com.zendeno.core.comm.requests.ComplexitySettings;
import com.zendeno.core.comm.requests.InlineAsyncSettings;
import com.zendeno.core.comm.requests.MonitorSettings;
import com.zendeno.core.comm.requests.ThreadDumpRequest;
import com.zendeno.core.comm.requests.heap.HeapDumpRequest;
import com.zendeno.core.comm.responses.AckResponse;
import com.zendeno.core.comm.responses.AsyncTrackingConfig;
import com.zendeno.core.comm.responses.HeapMarkResponse;
import com.zendeno.core.comm.responses.RecordingStateResponse;
import com.zendeno.core.comm.responses.ThreadDumpInfo;
import com.zendeno.core.protocol.data.MBeanFilter;
import com.zendeno.core.protocol.data.MBeanSnapshot;
import com.zendeno.core.remote.connection.ProtocolException;
import com.zendeno.core.remote.connection.attach.ProtocolMessage;
import com.zendeno.core.remote.request.SessionStateUpdate;
import com.zendeno.core.remote.response.UpdateResponse;
import com.zendeno.core.session.DumpSession;
import com.zendeno.core.snapshot.SnapshotContents;
import com.zendeno.core.snapshot.SnapshotSource;
import com.zendeno.core.threads.LiveSnapshotFile;
import com.zendeno.core.threads.ThreadDump;
import com.zendeno.core.triggers.TriggerAction;
import com.zendeno.core.triggers.TriggerDefinition;
import com.zendeno.core.triggers.actions.HeapDumpTriggerAction;
import com.zendeno.core.triggers.actions.MBeanSnapshotTriggerAction;
import com.zendeno.core.triggers.actions.MarkHeapTriggerAction;
import com.zendeno.core.triggers.actions.MonitorDumpTriggerAction;
import com.zendeno.core.triggers.actions.SleepTriggerAction;
import com.zendeno.core.triggers.actions.StartMonitorRecordingTriggerAction;
import com.zendeno.core.triggers.actions.StartProbeRecordingTriggerAction;
import com.zendeno.core.triggers.actions.StartRecordingTriggerAction;
import com.zendeno.core.triggers.actions.StopMonitorRecordingTriggerAction;
import com.zendeno.core.triggers.actions.StopProbeRecordingTriggerAction;
import com.zendeno.core.triggers.actions.StopRecordingTriggerAction;
import com.zendeno.core.triggers.actions.ThreadDumpTriggerAction;
import com.zendeno.core.triggers.types.CpuThresholdTrigger;
import com.zendeno.core.triggers.types.HeapThresholdTrigger;
import com.zendeno.core.triggers.types.TimerTrigger;
import com.zendeno.settings.ProbeConfig;
import com.zendeno.settings.triggers.specs.MethodTriggerKind;
import jdk.management.jfr.FlightRecorderMXBean;
import org.netbeans.lib.profiler.heap.Heap;
import org.netbeans.lib.profiler.heap.HeapFactory;
import org.netbeans.lib.profiler.heap.Instance;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AgentConnection implements AutoCloseable {

    /** Gets the connection's events: replies it reports on its own and the loss of the connection. */
    @FunctionalInterface
    public interface ConnectionListener {
        void onEvent(ConnectionEvent event);
    }

    public enum EventKind {
        RESPONSE, CONNECTION_LOST;

        public boolean isFatal() {
            return this == CONNECTION_LOST;
        }
    }

    public static final class ConnectionEvent {
        private final EventKind kind;
        private final Object response;

        ConnectionEvent(EventKind kind, Object response) {
            this.kind = kind;
            this.response = response;
        }

        public EventKind getKind() {
            return kind;
        }

        public Object getResponse() {
            return response;
        }
    }

    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    private final ProtocolMessage message;
    private final ConnectionListener listener;
    private final RecorderProvider recorderProvider;
    private final JMXConnector connector;
    private final MBeanServerConnection server;
    private final FlightRecorderMXBean jfr;
    private final ThreadMXBean threads;
    private final HotSpotDiagnosticMXBean diagnostic;
    private final RuntimeMXBean runtime;
    private final long recordingId;
    private final long startTimeMillis;
    private final ScheduledExecutorService scheduler;
    private final ExecutorService worker;
    private final DataChannel dataProvider = new DataChannel();
    private final RequestSender requestSender = new RequestSender();

    private volatile boolean connected;
    private boolean cpu;
    private boolean allocations;
    private boolean monitors;
    private boolean complexity;
    private int blockingThresholdMicros = 1000;
    private int waitingThresholdMicros = 100000;
    private final Set<String> probes = new TreeSet<>();
    private boolean sessionRecording;
    private AsyncTrackingConfig asyncTracking;

    /** Every thread dump taken on this connection, by the session or by triggers. */
    private final List<ThreadDump> threadDumps = new CopyOnWriteArrayList<>();
    /** MBean snapshots of triggers that no reply has handed to the session yet. */
    private final List<MBeanSnapshot.MBeanSnapshotEntry> pendingMBeanSnapshots = new CopyOnWriteArrayList<>();
    private volatile ObjectNode lastMonitorDump;
    private volatile DumpSession monitorView;
    private volatile File heapDumpFile;
    private volatile ArrayNode markedObjectIds;

    public AgentConnection(ProtocolMessage message, int timeoutSeconds, ConnectionListener listener, boolean keepAlive,
                           RecorderProvider recorderProvider) throws ProtocolException {
        this.message = message;
        this.listener = listener;
        this.recorderProvider = recorderProvider;
        JMXConnector jmx = null;
        try {
            Map<String, Object> env = new HashMap<>();
            env.put("jmx.remote.x.request.waiting.timeout", TimeUnit.SECONDS.toMillis(Math.max(timeoutSeconds, 1)) * 60);
            jmx = JMXConnectorFactory.connect(new JMXServiceURL(message.address()), env);
            server = jmx.getMBeanServerConnection();
            jfr = JMX.newMXBeanProxy(server, new ObjectName(FlightRecorderMXBean.MXBEAN_NAME), FlightRecorderMXBean.class);
            threads = ManagementFactory.newPlatformMXBeanProxy(server, ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean.class);
            diagnostic = ManagementFactory.newPlatformMXBeanProxy(server, "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);
            runtime = ManagementFactory.newPlatformMXBeanProxy(server, ManagementFactory.RUNTIME_MXBEAN_NAME, RuntimeMXBean.class);
            AttachOptions options = recorderProvider.getRecorder().getAttachOptions();
            if (options != null && options.recordsAnything()) {
                cpu = options.isSplittable;
                allocations = options.isExpandable;
                monitors = options.isCollapsed;
                complexity = options.hasDetail;
                blockingThresholdMicros = options.blockingThreshold;
                waitingThresholdMicros = options.waitingThreshold;
                for (AttachOptions.ProbeEntry entry : options.entries) {
                    probes.add(entry.getProbeClass());
                }
            }
            recordingId = jfr.newRecording();
            jfr.setRecordingOptions(recordingId, Map.of("name", "ZendeNo " + message.clientName(), "disk", "true"));
            jfr.setRecordingSettings(recordingId, jfrSettings());
            jfr.startRecording(recordingId);
            startTimeMillis = System.currentTimeMillis();
        } catch (Exception e) {
            if (jmx != null) {
                try {
                    jmx.close();
                } catch (IOException ignored) {
                }
            }
            throw new ProtocolException("Could not connect to the JVM at " + message.address() + ": " + e.getMessage(), e);
        }
        connector = jmx;
        connected = true;
        AtomicInteger threadCount = new AtomicInteger();
        scheduler = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "zendeno-connection-" + threadCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "zendeno-connection-worker");
            t.setDaemon(true);
            return t;
        });
        if (keepAlive) {
            scheduler.scheduleWithFixedDelay(this::checkAlive, 1, 1, TimeUnit.SECONDS);
        }
        startTriggers();
        reportMethodScripts();
    }

    /** JFR samples; it can't instrument methods, so the method scripts of the configuration record no data. */
    private void reportMethodScripts() {
        ProbeConfig config = recorderProvider.getRecorder().getProbeConfig();
        if (config == null) {
            return;
        }
        List<String> kinds = new ArrayList<>();
        if (config.getSplitMethods().isEnabled() && !config.getSplitMethods().getMethods().isEmpty()) {
            kinds.add("splitMethods");
        }
        if (config.getComplexityMethods().isEnabled() && !config.getComplexityMethods().getMethods().isEmpty()) {
            kinds.add("complexityMethods");
        }
        if (config.getScriptProbeSettings().isEnabled() && !config.getScriptProbeSettings().getProbes().isEmpty()) {
            kinds.add("scriptProbes");
        }
        if (!kinds.isEmpty()) {
            System.err.println("zendeno agent connection: the stand-in connection records with JFR and can't instrument methods: "
                    + "the method scripts of " + String.join(", ", kinds) + " compiled but record no data in this session");
        }
    }

    // --- recording control ---

    public boolean isConnected() {
        return connected;
    }

    public void recordCpuData(boolean enabled) {
        synchronized (this) {
            cpu = enabled;
        }
        applySettings();
    }

    public void recordAllocations(boolean enabled) {
        synchronized (this) {
            allocations = enabled;
        }
        applySettings();
    }

    /** Starts or stops a probe; the stand-in records the JFR events of the socket and file probes. */
    public void attachProbe(boolean enabled, String probeClass, boolean events, boolean[] methodFilter) {
        synchronized (this) {
            if (enabled) {
                probes.add(probeClass);
            } else {
                probes.remove(probeClass);
            }
        }
        applySettings();
    }

    private void applySettings() {
        if (connected) {
            try {
                jfr.setRecordingSettings(recordingId, jfrSettings());
            } catch (RuntimeException e) {
                connectionLost();
                throw e;
            }
        }
    }

    private synchronized Map<String, String> jfrSettings() {
        Map<String, String> s = new HashMap<>();
        // telemetries, always recorded; what each thread had allocated at the start, which its first allocation sample includes
        for (String event : List.of("jdk.JVMInformation", "jdk.InitialSystemProperty", "jdk.GCHeapConfiguration", "jdk.OSInformation", "jdk.CPUInformation",
                "jdk.ThreadAllocationStatistics")) {
            enable(s, event);
            s.put(event + "#period", "beginChunk");
        }
        for (String event : List.of("jdk.CPULoad", "jdk.JavaThreadStatistics", "jdk.ClassLoadingStatistics", "jdk.ThreadCPULoad")) {
            enable(s, event);
            s.put(event + "#period", "1 s");
        }
        for (String event : List.of("jdk.GarbageCollection", "jdk.YoungGarbageCollection", "jdk.OldGarbageCollection", "jdk.G1GarbageCollection",
                "jdk.GCPhasePause", "jdk.GCHeapSummary", "jdk.MetaspaceSummary", "jdk.ThreadStart", "jdk.ThreadEnd", "jdk.GCConfiguration")) {
            enable(s, event);
        }
        s.put("jdk.GCConfiguration#period", "beginChunk");
        if (cpu) {
            enable(s, "jdk.ExecutionSample");
            s.put("jdk.ExecutionSample#period", "10 ms");
            enable(s, "jdk.NativeMethodSample");
            s.put("jdk.NativeMethodSample#period", "20 ms");
            // thread states for the waiting, blocked and net I/O views
            for (String event : List.of("jdk.JavaMonitorEnter", "jdk.JavaMonitorWait", "jdk.ThreadPark", "jdk.ThreadSleep",
                    "jdk.SocketRead", "jdk.SocketWrite")) {
                enable(s, event);
                s.put(event + "#threshold", "20 ms");
                s.put(event + "#stackTrace", "true");
            }
        }
        if (allocations) {
            enable(s, "jdk.ObjectAllocationSample");
            s.put("jdk.ObjectAllocationSample#throttle", "300/s");
            s.put("jdk.ObjectAllocationSample#stackTrace", "true");
        }
        if (monitors) {
            threshold(s, "jdk.JavaMonitorEnter", blockingThresholdMicros);
            threshold(s, "jdk.JavaMonitorWait", waitingThresholdMicros);
            threshold(s, "jdk.ThreadPark", waitingThresholdMicros);
        }
        for (String probe : probes) {
            String name = probe.toLowerCase();
            if (name.contains("socket")) {
                probeEvents(s, "jdk.SocketRead", "jdk.SocketWrite");
            } else if (name.contains("file")) {
                probeEvents(s, "jdk.FileRead", "jdk.FileWrite", "jdk.FileForce");
            }
        }
        return s;
    }

    private static void enable(Map<String, String> s, String event) {
        s.put(event + "#enabled", "true");
    }

    private static void threshold(Map<String, String> s, String event, int micros) {
        enable(s, event);
        s.put(event + "#stackTrace", "true");
        String current = s.get(event + "#threshold");
        // with cpu recording on as well, the lower threshold wins
        if (current == null || current.endsWith("ms") && Long.parseLong(current.split(" ")[0]) * 1000 > micros) {
            s.put(event + "#threshold", Math.max(micros, 0) + " us");
        }
    }

    private static void probeEvents(Map<String, String> s, String... events) {
        for (String event : events) {
            enable(s, event);
            s.put(event + "#threshold", "0 ms");
            s.put(event + "#stackTrace", "true");
        }
    }

    // --- requests ---

    /** Runs a request and answers its reply. */
    public Object call(RequestType type, Object request) {
        try {
            return handle(type, request);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(type + " failed: " + e.getMessage(), e);
        }
    }

    private Object handle(RequestType type, Object request) throws Exception {
        switch (type) {
            case THREAD_DUMP:
                takeThreadDump(request != null && ((ThreadDumpRequest) request).isIncludeVirtualThreads(), null);
                return new ThreadDumpInfo(new ArrayList<>(threadDumps));
            case TAKE_HEAP_DUMP:
                takeHeapDump(request == null || ((HeapDumpRequest) request).isFullGc());
                return new AckResponse();
            case MARK_HEAP:
                return markHeap();
            case MONITOR_SETTINGS: {
                MonitorSettings settings = (MonitorSettings) request;
                synchronized (this) {
                    monitors = settings.isEnabled();
                    blockingThresholdMicros = settings.getBlockingThresholdMicros();
                    waitingThresholdMicros = settings.getWaitingThresholdMicros();
                }
                applySettings();
                return new AckResponse();
            }
            case COMPLEXITY_SETTINGS:
                synchronized (this) {
                    complexity = ((ComplexitySettings) request).isEnabled();
                }
                return new AckResponse();
            case INLINE_ASYNC: {
                InlineAsyncSettings settings = (InlineAsyncSettings) request;
                asyncTracking = new AsyncTrackingConfig(settings.isTracking(), settings.getTypes(), Collections.emptySet());
                return new AckResponse();
            }
            case RECORDING_STATE:
                return new RecordingStateResponse(connected, false, asyncTracking);
            case UPDATE_SESSION_STATE:
                sessionRecording = ((SessionStateUpdate) request).isRecording();
                return new UpdateResponse(sessionRecording);
            case MBEAN_SNAPSHOT: {
                MBeanSnapshot.MBeanSnapshotEntry entry = takeMBeanSnapshot(((MBeanFilter) request).patterns(), null);
                List<MBeanSnapshot.MBeanSnapshotEntry> entries = new ArrayList<>(pendingMBeanSnapshots);
                pendingMBeanSnapshots.removeAll(entries);
                entries.add(entry);
                return new MBeanSnapshot(entries);
            }
            case MONITOR_CURRENT:
                return monitorView().request(RequestType.MONITOR_CURRENT, request);
            default:
                throw new UnsupportedOperationException("request " + type + " is not served by the agent connection");
        }
    }

    public DataChannel getDataProvider() {
        return dataProvider;
    }

    /** The channel of the session state updates. */
    public DataChannel rpcClient() {
        return dataProvider;
    }

    public RequestSender requestSender() {
        return requestSender;
    }

    /** The data side of the connection: requests with replies, the live monitor view and the snapshot save. */
    public final class DataChannel implements DataProvider, SnapshotSource {

        /** Runs the request on the connection's worker and hands the reply to the callback. */
        public <T> void execute(RequestType type, Object request, Class<T> replyType, Consumer<T> onReply) {
            worker.submit(() -> {
                try {
                    onReply.accept(replyType.cast(handle(type, request)));
                } catch (Exception e) {
                    System.err.println("zendeno agent connection: " + type + " failed: " + e);
                }
            });
        }

        /** Runs the request and waits for it. */
        public void execute(RequestType type, Object request) {
            call(type, request);
        }

        /** Runs the request and answers its reply, null when it failed. */
        public <T> T executeSync(RequestType type, Object request, Class<T> replyType) {
            try {
                return replyType.cast(handle(type, request));
            } catch (Exception e) {
                System.err.println("zendeno agent connection: " + type + " failed: " + e);
                return null;
            }
        }

        /** The custom probe classes the JVM announces (its zendeno.customProbes system property). */
        public Map<String, Boolean> getRegisteredProbes() {
            Map<String, Boolean> registered = new TreeMap<>();
            String names = runtime.getSystemProperties().get("zendeno.customProbes");
            if (names != null) {
                for (String name : names.split(",")) {
                    if (!name.isBlank()) {
                        registered.put(name.trim(), true);
                    }
                }
            }
            return registered;
        }

        /** The recording start in epoch microseconds. */
        @Override
        public long getStartTimeMicros() {
            return startTimeMillis * 1000;
        }

        @Override
        public Object request(RequestType type, Object request) {
            return call(type, request);
        }

        /** The session of the last monitor dump (MONITOR_CURRENT). */
        @Override
        public com.zendeno.core.model.ProfilingSession session() {
            DumpSession view = monitorView;
            if (view == null) {
                throw new IllegalStateException("no monitor dump taken yet");
            }
            return view.session();
        }

        /**
         * Stops the JFR recording and writes the .jps: snapshot.json, recording.jfr and the heap dump
         * taken in the session; onSuccess or onError runs when done.
         */
        public void requestSnapshotSave(File file, SnapshotContents contents, boolean dataReady, boolean keepRecording,
                                        Runnable onSuccess, Consumer<Object> onError, Runnable onProgress) {
            worker.submit(() -> {
                try {
                    saveSnapshot(file, contents);
                    onSuccess.run();
                } catch (Throwable e) {
                    onError.accept(e);
                }
            });
        }
    }

    /** Sends a request whose reply (or error) comes to the callbacks. */
    public final class RequestSender {
        public <T> void send(RequestType type, Object request, Object context, Class<T> replyType, Consumer<T> onReply,
                             Consumer<Object> onError, Object progress) {
            worker.submit(() -> {
                try {
                    onReply.accept(replyType.cast(handle(type, request)));
                } catch (Throwable e) {
                    onError.accept(e);
                }
            });
        }
    }

    // --- the data taken from the JVM ---

    private ThreadDump takeThreadDump(boolean includeVirtualThreads, String label) throws IOException {
        long time = System.currentTimeMillis();
        ThreadInfo[] infos = threads.dumpAllThreads(true, true);
        ObjectNode dump = NODES.objectNode();
        dump.put("time", time);
        if (label != null) {
            dump.put("label", label);
        }
        ArrayNode list = dump.putArray("threads");
        Set<Long> platform = new HashSet<>();
        for (ThreadInfo info : infos) {
            if (info == null) {
                continue;
            }
            platform.add(info.getThreadId());
            ObjectNode thread = list.addObject();
            thread.put("id", info.getThreadId());
            thread.put("name", info.getThreadName());
            thread.put("state", info.getThreadState().name());
            thread.put("virtual", false);
            ArrayNode stack = thread.putArray("stack");
            for (StackTraceElement frame : info.getStackTrace()) {
                stack.add(frame.toString());
            }
        }
        if (includeVirtualThreads) {
            addVirtualThreads(list, platform);
        }
        ThreadDump threadDump = new ThreadDump(dump);
        threadDumps.add(threadDump);
        return threadDump;
    }

    /** Virtual threads are only in the JSON thread dump of HotSpotDiagnosticMXBean.dumpThreads. */
    private void addVirtualThreads(ArrayNode list, Set<Long> platform) throws IOException {
        File file = new File(System.getProperty("java.io.tmpdir"), "zendeno-threads-" + System.nanoTime() + ".json");
        try {
            diagnostic.dumpThreads(file.getAbsolutePath(), HotSpotDiagnosticMXBean.ThreadDumpFormat.JSON);
            JsonNode root = JsonMapper.builder().build().readTree(file);
            for (JsonNode container : root.path("threadDump").path("threadContainers")) {
                String containerName = container.path("container").asString("");
                for (JsonNode t : container.path("threads")) {
                    long id = t.path("tid").asLong();
                    if (platform.contains(id)) {
                        continue;
                    }
                    ObjectNode thread = list.addObject();
                    thread.put("id", id);
                    thread.put("name", t.path("name").asString(""));
                    JsonNode state = t.get("state");
                    ArrayNode stack = thread.putArray("stack");
                    for (JsonNode frame : t.path("stack")) {
                        stack.add(frame.asString());
                    }
                    // a virtual thread without a carrier is parked, one with a carrier runs
                    thread.put("state", state != null ? state.asString() : t.has("carrier") ? "RUNNABLE" : "WAITING");
                    thread.put("virtual", true);
                    thread.put("container", containerName);
                }
            }
        } finally {
            file.delete();
        }
    }

    /** The locks threads wait for right now, in the .jps "monitorDump" form. */
    private ObjectNode takeMonitorDump() {
        long time = System.currentTimeMillis();
        ThreadInfo[] infos = threads.dumpAllThreads(true, true);
        Map<Long, ThreadInfo> byId = new HashMap<>();
        for (ThreadInfo info : infos) {
            if (info != null) {
                byId.put(info.getThreadId(), info);
            }
        }
        ObjectNode dump = NODES.objectNode();
        dump.put("time", time);
        ArrayNode events = dump.putArray("events");
        for (ThreadInfo info : byId.values()) {
            LockInfo lock = info.getLockInfo();
            if (lock == null) {
                continue;
            }
            String type;
            switch (info.getThreadState()) {
                case BLOCKED:
                    type = "blocked";
                    break;
                case WAITING:
                case TIMED_WAITING:
                    StackTraceElement[] stack = info.getStackTrace();
                    boolean parked = stack.length > 0 && stack[0].getMethodName().equals("park");
                    type = parked ? "parked" : "waiting";
                    break;
                default:
                    continue;
            }
            ObjectNode event = events.addObject();
            event.put("type", type);
            event.put("objectId", lock.getIdentityHashCode());
            event.put("monitorClass", lock.getClassName());
            threadNode(event.putObject("thread"), info.getThreadId(), info.getThreadName());
            if (info.getLockOwnerId() >= 0) {
                threadNode(event.putObject("owner"), info.getLockOwnerId(), info.getLockOwnerName());
                ThreadInfo owner = byId.get(info.getLockOwnerId());
                if (owner != null) {
                    frames(event.putArray("ownerStack"), owner.getStackTrace());
                }
            }
            // the wait began before the dump at an unknown time; it still goes on
            event.put("start", time);
            frames(event.putArray("stack"), info.getStackTrace());
        }
        return dump;
    }

    private static void threadNode(ObjectNode node, long id, String name) {
        node.put("id", id);
        node.put("name", name);
    }

    private static void frames(ArrayNode array, StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            array.add(frame.toString());
        }
    }

    private DumpSession monitorView() {
        ObjectNode dump = takeMonitorDump();
        lastMonitorDump = dump;
        ObjectNode snapshot = NODES.objectNode();
        snapshot.set("monitorDump", dump);
        snapshot.putObject("vm").put("startTime", startTimeMillis);
        DumpSession previous = monitorView;
        monitorView = LiveSnapshotFile.load(snapshot);
        if (previous != null) {
            previous.close();
        }
        return monitorView;
    }

    private File dumpHeapToTemp(boolean live) throws IOException {
        File file = new File(System.getProperty("java.io.tmpdir"), "zendeno-heap-" + System.nanoTime() + ".hprof");
        diagnostic.dumpHeap(file.getAbsolutePath(), live);
        return file;
    }

    private void takeHeapDump(boolean fullGc) throws IOException {
        File file = dumpHeapToTemp(fullGc);
        File previous = heapDumpFile;
        heapDumpFile = file;
        if (previous != null) {
            previous.delete();
        }
    }

    /** Keeps the ids of the objects on the heap now (from a heap dump of the live objects). */
    private HeapMarkResponse markHeap() throws IOException {
        File file = dumpHeapToTemp(true);
        try {
            Heap heap = HeapFactory.createHeap(file);
            ArrayNode ids = NODES.arrayNode();
            for (Object o : heap.getAllInstances()) {
                ids.add(((Instance) o).getInstanceId());
            }
            markedObjectIds = ids;
            return new HeapMarkResponse(ids.size());
        } finally {
            file.delete();
        }
    }

    private MBeanSnapshot.MBeanSnapshotEntry takeMBeanSnapshot(List<Pattern> patterns, String label) throws IOException {
        long time = System.currentTimeMillis();
        Map<String, com.zendeno.core.data.mbean.snapshot.MBeanSnapshot.MBeanData> mbeans =
                com.zendeno.core.data.mbean.snapshot.MBeanSnapshot.capture(server, patterns);
        return new MBeanSnapshot.MBeanSnapshotEntry(label, time * 1000, mbeans);
    }

    private void saveSnapshot(File file, SnapshotContents contents) throws Exception {
        long endTimeMillis = System.currentTimeMillis();
        File jfrFile = File.createTempFile("zendeno-recording", ".jfr");
        try {
            jfr.stopRecording(recordingId);
            long stream = jfr.openStream(recordingId, Map.of());
            try (OutputStream out = new FileOutputStream(jfrFile)) {
                byte[] chunk;
                while ((chunk = jfr.readStream(stream)) != null) {
                    out.write(chunk);
                }
            } finally {
                jfr.closeStream(stream);
            }
            ObjectNode json = NODES.objectNode();
            ObjectNode vm = json.putObject("vm");
            vm.put("startTime", startTimeMillis);
            vm.put("endTime", endTimeMillis);
            vm.put("vmStartTime", runtime.getStartTime());
            MemoryUsage heap = ManagementFactory.newPlatformMXBeanProxy(server, ManagementFactory.MEMORY_MXBEAN_NAME,
                    java.lang.management.MemoryMXBean.class).getHeapMemoryUsage();
            vm.put("maxHeapSize", heap.getMax());
            ObjectNode properties = vm.putObject("systemProperties");
            new TreeMap<>(runtime.getSystemProperties()).forEach(properties::put);
            // JFR samples method calls
            json.put("recordingType", "sampling");
            ArrayNode dumps = json.putArray("threadDumps");
            Set<ThreadDump> written = Collections.newSetFromMap(new IdentityHashMap<>());
            List<ThreadDump> all = new ArrayList<>(contents.getThreadDumps());
            for (ThreadDump dump : threadDumps) {
                if (!all.contains(dump)) {
                    all.add(dump);
                }
            }
            Collections.sort(all);
            for (ThreadDump dump : all) {
                if (written.add(dump)) {
                    dumps.add(dump.toJson());
                }
            }
            ArrayNode mbeans = json.putArray("mbeanSnapshots");
            for (MBeanSnapshot.MBeanSnapshotEntry entry : contents.getMbeanSnapshots()) {
                mbeans.add(entry.toJson());
            }
            for (MBeanSnapshot.MBeanSnapshotEntry entry : pendingMBeanSnapshots) {
                mbeans.add(entry.toJson());
            }
            if (lastMonitorDump != null) {
                json.set("monitorDump", lastMonitorDump);
            }
            File heapDump = heapDumpFile;
            if (markedObjectIds != null && heapDump != null) {
                json.putObject("heapMark").set("markedObjectIds", markedObjectIds);
            }
            File partial = new File(file.getParentFile(), file.getName() + ".part");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(partial))) {
                zip.putNextEntry(new ZipEntry(DumpSession.JPS_SNAPSHOT_ENTRY));
                zip.write(JsonMapper.builder().build().writeValueAsBytes(json));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry(DumpSession.JPS_RECORDING_ENTRY));
                Files.copy(jfrFile.toPath(), zip);
                zip.closeEntry();
                if (heapDump != null && heapDump.isFile()) {
                    zip.putNextEntry(new ZipEntry(DumpSession.JPS_HEAP_ENTRY));
                    Files.copy(heapDump.toPath(), zip);
                    zip.closeEntry();
                }
            }
            Files.move(partial.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            jfrFile.delete();
        }
    }

    // --- triggers ---

    private void startTriggers() {
        ProbeConfig config = recorderProvider.getRecorder().getProbeConfig();
        if (config == null) {
            return;
        }
        for (TriggerDefinition trigger : config.getTriggerSettings().getTriggers()) {
            if (trigger instanceof TimerTrigger) {
                TimerTrigger timer = (TimerTrigger) trigger;
                long delay = timer.getInitialDelayUnit().toMillis(timer.getInitialDelay());
                long period = Math.max(timer.getPollingIntervalUnit().toMillis(timer.getPollingInterval()), 1);
                AtomicInteger fired = new AtomicInteger();
                scheduler.scheduleAtFixedRate(() -> {
                    int max = timer.getMaxFires();
                    if (max >= 0 && fired.get() >= max) {
                        return;
                    }
                    fired.incrementAndGet();
                    fire(trigger, "timer");
                }, delay, period, TimeUnit.MILLISECONDS);
            } else if (trigger instanceof HeapThresholdTrigger || trigger instanceof CpuThresholdTrigger) {
                boolean[] above = {false};
                scheduler.scheduleWithFixedDelay(() -> {
                    boolean now = overThreshold(trigger);
                    // fires when the value crosses the limit, again only after it fell below
                    if (now && !above[0]) {
                        fire(trigger, trigger instanceof HeapThresholdTrigger ? "heap threshold" : "cpu threshold");
                    }
                    above[0] = now;
                }, 1, 1, TimeUnit.SECONDS);
            }
        }
    }

    private boolean overThreshold(TriggerDefinition trigger) {
        if (!connected) {
            return false;
        }
        try {
            if (trigger instanceof HeapThresholdTrigger) {
                MemoryUsage heap = ManagementFactory.newPlatformMXBeanProxy(server, ManagementFactory.MEMORY_MXBEAN_NAME,
                        java.lang.management.MemoryMXBean.class).getHeapMemoryUsage();
                long max = heap.getMax() > 0 ? heap.getMax() : heap.getCommitted();
                return max > 0 && heap.getUsed() * 100 >= (long) ((HeapThresholdTrigger) trigger).getUsedPercentLimit() * max;
            }
            com.sun.management.OperatingSystemMXBean os = ManagementFactory.newPlatformMXBeanProxy(server,
                    ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME, com.sun.management.OperatingSystemMXBean.class);
            return os.getProcessCpuLoad() * 100 >= ((CpuThresholdTrigger) trigger).getCpuLimit();
        } catch (Exception e) {
            return false;
        }
    }

    private void fire(TriggerDefinition trigger, String description) {
        if (!connected) {
            return;
        }
        for (TriggerAction action : trigger.getActions()) {
            try {
                runAction(action, description);
            } catch (Exception e) {
                System.err.println("zendeno agent connection: " + description + " trigger action " + action + " failed: " + e);
            }
        }
    }

    private void runAction(TriggerAction action, String description) throws Exception {
        if (action instanceof ThreadDumpTriggerAction) {
            ThreadDumpTriggerAction dump = (ThreadDumpTriggerAction) action;
            takeThreadDump(dump.isIncludeVirtualThreads(), dump.getLabel() != null ? dump.getLabel() : description);
        } else if (action instanceof HeapDumpTriggerAction) {
            takeHeapDump(((HeapDumpTriggerAction) action).isFullGc());
        } else if (action instanceof MBeanSnapshotTriggerAction) {
            MBeanSnapshotTriggerAction snapshot = (MBeanSnapshotTriggerAction) action;
            List<Pattern> patterns = snapshot.getFilter() != null ? List.of(Pattern.compile(snapshot.getFilter())) : null;
            pendingMBeanSnapshots.add(takeMBeanSnapshot(patterns, snapshot.getLabel() != null ? snapshot.getLabel() : description));
        } else if (action instanceof MarkHeapTriggerAction) {
            markHeap();
        } else if (action instanceof MonitorDumpTriggerAction) {
            lastMonitorDump = takeMonitorDump();
        } else if (action instanceof SleepTriggerAction) {
            Thread.sleep(((SleepTriggerAction) action).getMillis());
        } else if (action instanceof StartRecordingTriggerAction) {
            StartRecordingTriggerAction start = (StartRecordingTriggerAction) action;
            setKinds(start.getKinds(), true);
            for (String probe : start.getProbes()) {
                attachProbe(true, probe, true, null);
            }
        } else if (action instanceof StopRecordingTriggerAction) {
            setKinds(((StopRecordingTriggerAction) action).getKinds(), false);
        } else if (action instanceof StartMonitorRecordingTriggerAction || action instanceof StopMonitorRecordingTriggerAction) {
            synchronized (this) {
                monitors = action instanceof StartMonitorRecordingTriggerAction;
            }
            applySettings();
        } else if (action instanceof StartProbeRecordingTriggerAction) {
            attachProbe(true, ((StartProbeRecordingTriggerAction) action).getProbeName(), true, null);
        } else if (action instanceof StopProbeRecordingTriggerAction) {
            attachProbe(false, ((StopProbeRecordingTriggerAction) action).getProbeName(), false, null);
        }
        // wait-for-finish needs nothing here: the session waits for the recording's end itself
    }

    private void setKinds(Set<MethodTriggerKind> kinds, boolean enabled) {
        synchronized (this) {
            if (kinds.contains(MethodTriggerKind.CPU)) {
                cpu = enabled;
            }
            if (kinds.contains(MethodTriggerKind.ALLOCATIONS)) {
                allocations = enabled;
            }
            if (kinds.contains(MethodTriggerKind.COMPLEXITY)) {
                complexity = enabled;
            }
        }
        applySettings();
    }

    // --- connection state ---

    private void checkAlive() {
        if (!connected) {
            return;
        }
        try {
            // the stand-in agent's report of the program's end: the recorded data is complete
            if (runtime.getSystemProperties().containsKey("zendeno.agent.ended")) {
                listener.onEvent(new ConnectionEvent(EventKind.RESPONSE, new RecordingStateResponse(true, false, asyncTracking)));
            }
        } catch (Exception e) {
            connectionLost();
        }
    }

    private void connectionLost() {
        if (connected) {
            connected = false;
            listener.onEvent(new ConnectionEvent(EventKind.CONNECTION_LOST, null));
        }
    }

    @Override
    public void close() {
        connected = false;
        scheduler.shutdownNow();
        worker.shutdown();
        try {
            jfr.closeRecording(recordingId);
        } catch (Exception ignored) {
            // the JVM may be gone
        }
        try {
            connector.close();
        } catch (IOException ignored) {
        }
        DumpSession view = monitorView;
        if (view != null) {
            view.close();
        }
        File heapDump = heapDumpFile;
        if (heapDump != null) {
            heapDump.delete();
        }
    }
}
