// Stand-in for the profiler host's loaded snapshot (the host can't be had). It reads the snapshot
// file once: a .jfr file through jdk.jfr.consumer, an .hprof file through the hprof-heap library,
// a .jps file (the stand-in's own format: a zip with snapshot.json and optional recording.jfr and
// heap.hprof entries) as JSON plus the recording and heap dump it holds. Data requests are
// answered from that content.
package com.zendeno.core.session;

import com.zendeno.agent.probe.ProbeInfo;
import com.zendeno.core.comm.ProbeSource;
import com.zendeno.core.comm.RequestType;
import com.zendeno.core.comm.provider.DataProvider;
import com.zendeno.core.model.SnapshotModel;
import com.zendeno.core.model.loading.LoadingPhase;
import com.zendeno.core.model.snapshot.HeapDumpSnapshot;
import com.zendeno.core.model.snapshot.RecordingSnapshot;
import com.zendeno.core.model.snapshot.SnapshotContext;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;
import org.netbeans.lib.profiler.heap.Heap;
import org.netbeans.lib.profiler.heap.HeapFactory;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DumpSession implements DataProvider {
    public static final String JPS_SNAPSHOT_ENTRY = "snapshot.json";
    public static final String JPS_RECORDING_ENTRY = "recording.jfr";
    public static final String JPS_HEAP_ENTRY = "heap.hprof";

    private final File file;
    private File extractDir;
    private JsonNode jps;
    private File jfrFile;
    private File hprofFile;
    private List<RecordedEvent> jfrEvents;
    private Heap heap;
    private boolean loaded;
    private volatile LoadingPhase loadingPhase = LoadingPhase.NOT_STARTED;
    private Properties systemProperties;
    private long startTimeMillis;
    private long endTimeMillis;
    private final Map<String, ProbeInfo> probeInfos = new LinkedHashMap<>();
    /** The name the JVM gives a heap dump written on an OutOfMemoryError (-XX:+HeapDumpOnOutOfMemoryError). */
    private static final Pattern OUT_OF_MEMORY_DUMP_NAME = Pattern.compile("java_pid\\d+(\\.\\d+)?\\.hprof");

    public DumpSession(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /** Reads the snapshot file; a file that can't be read fails with an IOException's message. */
    public synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        try {
            loadingPhase = LoadingPhase.READING_FILE;
            String name = file.getName().toLowerCase();
            if (name.endsWith(".jps")) {
                readJps();
            } else if (name.endsWith(".hprof") || name.endsWith(".hprof.gz") || name.endsWith(".bin")) {
                hprofFile = file;
            } else {
                jfrFile = file;
            }
            loadingPhase = LoadingPhase.READING_DATA;
            jfrEvents = jfrFile != null ? RecordingFile.readAllEvents(jfrFile.toPath()) : Collections.emptyList();
            heap = hprofFile != null ? HeapFactory.createHeap(hprofFile) : null;
            loadingPhase = LoadingPhase.ANALYZING;
            readVmFacts();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        loaded = true;
    }

    /** System properties, the time span and the command line, from the recording, the heap dump and the snapshot.json "vm" object. */
    private void readVmFacts() {
        systemProperties = new Properties();
        startTimeMillis = Long.MAX_VALUE;
        endTimeMillis = 0;
        for (RecordedEvent event : jfrEvents) {
            startTimeMillis = Math.min(startTimeMillis, event.getStartTime().toEpochMilli());
            endTimeMillis = Math.max(endTimeMillis, event.getEndTime().toEpochMilli());
            if (event.getEventType().getName().equals("jdk.InitialSystemProperty")) {
                systemProperties.setProperty(event.getString("key"), event.getString("value"));
            }
        }
        if (heap != null) {
            Properties heapProperties = heap.getSystemProperties();
            if (heapProperties != null) {
                heapProperties.forEach(systemProperties::putIfAbsent);
            }
            if (startTimeMillis == Long.MAX_VALUE) {
                startTimeMillis = heap.getSummary().getTime();
                endTimeMillis = startTimeMillis;
            }
        }
        JsonNode vm = jps != null ? jps.path("vm") : null;
        if (vm != null && !vm.isMissingNode()) {
            vm.path("systemProperties").properties().forEach(e -> systemProperties.setProperty(e.getKey(), e.getValue().asString()));
            if (vm.has("startTime")) {
                startTimeMillis = vm.get("startTime").asLong();
            }
            if (vm.has("endTime")) {
                endTimeMillis = vm.get("endTime").asLong();
            }
        }
        if (startTimeMillis == Long.MAX_VALUE) {
            startTimeMillis = 0;
        }
    }

    public LoadingPhase getLoadingPhase() {
        return loadingPhase;
    }

    /** What the snapshot is made of: a .jps snapshot, a JFR recording or a heap dump. */
    public SnapshotContext getSnapshot() {
        ensureLoaded();
        if (jps != null) {
            return new SnapshotModel(this);
        }
        if (heap != null) {
            boolean outOfMemory = OUT_OF_MEMORY_DUMP_NAME.matcher(file.getName()).matches();
            return new HeapDumpSnapshot(this, outOfMemory ? com.zendeno.core.model.ProbeSource.OUT_OF_MEMORY : com.zendeno.core.model.ProbeSource.HEAP_DUMP);
        }
        return new RecordingSnapshot(this);
    }

    public Properties systemProperties() {
        ensureLoaded();
        return systemProperties;
    }

    public long startTimeMillis() {
        ensureLoaded();
        return startTimeMillis;
    }

    public long durationMicros() {
        ensureLoaded();
        return Math.max(0, endTimeMillis - startTimeMillis) * 1000;
    }

    /** The recording start in µs since the JVM start: the origin of the thread times, which count from the JVM start. */
    public long getVmStart() {
        return (startTimeMillis() - jvmStartMillis()) * 1000;
    }

    /** The JVM start time in epoch milliseconds (the recording start when the JVM's is unknown). */
    public long jvmStartMillis() {
        for (RecordedEvent event : jfrEvents()) {
            if (event.getEventType().getName().equals("jdk.JVMInformation")) {
                Instant start = event.getInstant("jvmStartTime");
                return start.toEpochMilli();
            }
        }
        JsonNode vmStart = jps() != null ? jps.path("vm").path("vmStartTime") : null;
        return vmStart != null && vmStart.isNumber() ? vmStart.asLong() : startTimeMillis();
    }

    /** The command line of the profiled JVM (main class and arguments), null when unknown. */
    public String javaCommand() {
        return systemProperties().getProperty("sun.java.command");
    }

    /** The maximum heap size of the profiled JVM in bytes, -1 when unknown. */
    public long maxHeapSize() {
        for (RecordedEvent event : jfrEvents()) {
            if (event.getEventType().getName().equals("jdk.GCHeapConfiguration")) {
                return event.getLong("maxSize");
            }
        }
        JsonNode max = jps() != null ? jps.path("vm").path("maxHeapSize") : null;
        return max != null && max.isNumber() ? max.asLong() : -1;
    }

    /** The origins a browser reported (snapshot.json "origins"), null without them. */
    public Object dataStore() {
        return com.zendeno.core.data.origins.OriginStore.of(jps());
    }

    /** The methods of the snapshot, JavaScript frames among them. */
    public com.zendeno.core.model.session.SnapshotClassRegistry classIndex() {
        com.zendeno.core.analysis.RecordedCalls.of(this);
        return getClassRegistry();
    }

    /** The probes with recorded data in this snapshot, by name. */
    public Map<String, ProbeInfo> probeInfos() {
        ensureLoaded();
        if (probeInfos.isEmpty()) {
            probeInfos.putAll(com.zendeno.core.data.store.events.IEventDataStore.of(this).probeInfos());
        }
        return probeInfos;
    }

    /**
     * The method call recording type of a .jps ("instrumentation", "sampling" or "async_sampling"
     * in snapshot.json's "recordingType"); a JFR recording is sampled; null for a heap dump alone.
     */
    public String methodCallRecordingType() {
        if (jps() != null && jps.hasNonNull("recordingType")) {
            return jps.get("recordingType").asString();
        }
        return jfrEvents().isEmpty() ? null : "sampling";
    }

    public com.zendeno.core.comm.request.RecordingType getRecordingType() {
        String type = methodCallRecordingType();
        if (type == null) {
            return null;
        }
        switch (type) {
            case "instrumentation":
                return com.zendeno.core.comm.request.RecordingType.PRIMARY;
            case "async_sampling":
                return com.zendeno.core.comm.request.RecordingType.CPU;
            default:
                return com.zendeno.core.comm.request.RecordingType.SAMPLED;
        }
    }

    /** True when the recording holds thread dumps: JFR jdk.ThreadDump events or snapshot.json "threadDumps". */
    public boolean hasThreadDumps() {
        return hasJpsEntries("threadDumps") || jfrEvents().stream().anyMatch(e -> e.getEventType().getName().equals("jdk.ThreadDump"));
    }

    /** True when snapshot.json has "mbeanSnapshots". */
    public boolean hasMBeanSnapshots() {
        return hasJpsEntries("mbeanSnapshots");
    }

    /** True when the heap was marked before the heap dump (snapshot.json "heapMark"). */
    public boolean hasHeapMark() {
        return jps() != null && jps.hasNonNull("heapMark");
    }

    /** True when the heap dump comes with recorded allocation sites (snapshot.json "allocationSites"). */
    public boolean hasHeapAllocations() {
        return heap() != null && hasJpsEntries("allocationSites");
    }

    /** True when the probe of the given name was recorded with leak recording (snapshot.json "probes"[name] has "leaks", maybe empty). */
    public boolean hasLeakRecording(String probeName) {
        return jps() != null && jps.path("probes").path(probeName).has("leaks");
    }

    private boolean hasJpsEntries(String key) {
        return jps() != null && jps.path(key).size() > 0;
    }

    /** A loaded snapshot is neither live nor running. */
    public boolean isLive() {
        return false;
    }

    public boolean isReadOnly() {
        return true;
    }

    public Status status() {
        return new Status();
    }

    /** The recording state of the snapshot's session: a loaded file no longer records. */
    public static final class Status {
        public boolean isRunning() {
            return false;
        }

        public boolean isPaused() {
            return false;
        }
    }

    public SnapshotConfig config() {
        return new SnapshotConfig(jps() != null ? ProbeSource.AGENT : heap() != null && jfrEvents().isEmpty() ? ProbeSource.HEAP : ProbeSource.CORE);
    }

    /** How the snapshot was recorded. */
    public static final class SnapshotConfig {
        private final ProbeSource probeSource;

        SnapshotConfig(ProbeSource probeSource) {
            this.probeSource = probeSource;
        }

        public ProbeSource probeSource() {
            return probeSource;
        }
    }

    private void readJps() throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry snapshot = zip.getEntry(JPS_SNAPSHOT_ENTRY);
            if (snapshot == null) {
                throw new IOException(file + " is not a snapshot: it has no " + JPS_SNAPSHOT_ENTRY);
            }
            try (InputStream in = zip.getInputStream(snapshot)) {
                jps = JsonMapper.builder().build().readTree(in);
            }
            jfrFile = extract(zip, JPS_RECORDING_ENTRY);
            hprofFile = extract(zip, JPS_HEAP_ENTRY);
        }
    }

    private File extract(ZipFile zip, String entryName) throws IOException {
        ZipEntry entry = zip.getEntry(entryName);
        if (entry == null) {
            return null;
        }
        if (extractDir == null) {
            extractDir = Files.createTempDirectory("zendeno-jps").toFile();
        }
        File target = new File(extractDir, entryName);
        try (InputStream in = zip.getInputStream(entry)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    private final com.zendeno.core.model.session.SnapshotClassRegistry classRegistry = new com.zendeno.core.model.session.SnapshotClassRegistry();

    /** The classes and methods of the call trees of this snapshot (shared by every tree built from it). */
    public com.zendeno.core.model.session.SnapshotClassRegistry getClassRegistry() {
        return classRegistry;
    }

    /** The threads of this snapshot (times in µs since the VM start). */
    public com.zendeno.core.analysis.ThreadModel getThreads() {
        return com.zendeno.core.analysis.RecordedCalls.of(this).threads();
    }

    /** The thread model; model().nodes() are its thread entries. */
    public com.zendeno.core.analysis.ThreadModel model() {
        return getThreads();
    }

    /** The recorded monitor events, stack table and saved monitor dump. */
    public com.zendeno.core.data.ProfilingData dataModel() {
        return com.zendeno.core.data.ProfilingData.of(this);
    }

    @Override
    public com.zendeno.core.model.ProfilingSession session() {
        return dataModel();
    }

    /** The VM, custom and probe telemetries. */
    public com.zendeno.core.telemetry.Telemetries getTelemetry() {
        return com.zendeno.core.telemetry.Telemetries.of(this);
    }

    /** The thread dumps and the threads they name. */
    public com.zendeno.core.b.ThreadDumpContext getThreadData() {
        return com.zendeno.core.b.ThreadDumpContext.of(this);
    }

    /** The saved MBean snapshots. */
    public com.zendeno.core.data.mbean.snapshot.RecordedMBeans recordedData() {
        return com.zendeno.core.data.mbean.snapshot.RecordedMBeans.of(this);
    }

    /** The method complexity data (snapshot.json "complexity"). */
    public com.zendeno.core.comm.data.ComplexityData data() {
        return com.zendeno.core.comm.data.ComplexityData.of(this);
    }

    /** The GC data of the recording, null without GC events. */
    public com.zendeno.core.model.data.GcData gcData() {
        return com.zendeno.core.model.data.GcData.of(this);
    }

    /** The events of the JFR recording (a .jfr file or the recording of a .jps), empty without one. */
    public List<RecordedEvent> jfrEvents() {
        ensureLoaded();
        return jfrEvents;
    }

    /** The snapshot.json content of a .jps file, null for other files. */
    public JsonNode jps() {
        ensureLoaded();
        return jps;
    }

    /** The heap dump (an .hprof file or the heap dump of a .jps), null without one. */
    public Heap heap() {
        ensureLoaded();
        return heap;
    }

    /** Frees the loaded content and the files extracted from a .jps. */
    public synchronized void close() {
        jfrEvents = null;
        heap = null;
        jps = null;
        loaded = false;
        if (extractDir != null) {
            File[] files = extractDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            extractDir.delete();
            extractDir = null;
        }
    }

    // Heap dump analysis (stand-in heap engine, com.zendeno.core.analysis.heap).
    private com.zendeno.core.analysis.heap.HeapRequests heapRequests() {
        return com.zendeno.core.analysis.heap.HeapRequests.of(heap(), jps());
    }

    /** The heap request being answered, for cancelling it. */
    public com.zendeno.core.analysis.heap.PendingRequest getPendingRequest() { return heapRequests().getPendingRequest(); }

    /** The heap dump's classes and class objects. */
    public com.zendeno.core.analysis.heap.HeapEngine heapDump() { return heapRequests().engine(); }
    /** The object count and shallow size of the whole heap dump. */
    public com.zendeno.core.comm.data.HeapObjectData heapStatistics() { return heapRequests().wholeHeap(); }
    public com.zendeno.core.analysis.heap.HeapEngine snapshot() { return heapDump(); }
    public com.zendeno.core.analysis.heap.HeapEngine workset() { return heapDump(); }

    /** Settings of heap scripts: no class path beyond the server's own. */
    public com.zendeno.script.compiler.ScriptSettings settings() {
        return new com.zendeno.script.compiler.ScriptSettings(new com.zendeno.script.compiler.ScriptEnvironment());
    }

    @Override
    public Object request(RequestType type, Object request) {
        switch (type) {
            case INVOCATION_TREE: return com.zendeno.core.analysis.RecordedCalls.invocationTree(this, (com.zendeno.core.comm.request.InvocationTreeRequest) request);
            case PAYLOAD_TREE: return com.zendeno.core.data.store.events.PayloadTrees.handle(this, (com.zendeno.core.comm.request.PayloadTreeRequest) request);
            case FIND_THREAD: return com.zendeno.core.analysis.RecordedCalls.findThread(this, (com.zendeno.core.comm.request.FindThreadRequest) request);
            case FIND_THREADS: return com.zendeno.core.analysis.RecordedCalls.findThreads(this, (com.zendeno.core.comm.request.FindThreadsRequest) request);
            case OUTLIER_DETECTION: return com.zendeno.core.analysis.RecordedCalls.outliers(this, (com.zendeno.core.comm.request.OutlierDetectionRequest) request);
            case MONITOR_CURRENT: return dataModel().current();
            case MONITOR_HISTORY: return dataModel().history();
            case HEAP_DUMP_SET:
                if (request instanceof com.zendeno.core.comm.command.heap.HeapSetRequest) return com.zendeno.core.analysis.allocation.AllocationRequests.objectsAt(this, (com.zendeno.core.comm.command.heap.HeapSetRequest) request);
            case FILTER_HEAP_OBJECTS: case HEAP_DUMP_CLASSES: case HEAP_DUMP_BIGGEST_OBJECTS:
            case HEAP_DUMP_DEEP_SIZE_SET: case HEAP_DUMP_HEAP_ITEMS: case INCOMING_REFERENCES: case OUTGOING_REFERENCES:
            case MERGED_REFERRERS: case MERGED_REFERENCES: case PATH_TO_ROOT: case DOMINATOR_CHAIN: case OBJECT_STRING:
            case SINGLE_HEAP_ITEM: case HEAP_GROUPING:
                return heapRequests().handle(type, request);
            case ALLOCATIONS: return com.zendeno.core.analysis.allocation.AllocationRequests.allocations(this, (com.zendeno.core.comm.request.allocation.AllocationOptions) request);
            case ALLOCATION_TREE: return com.zendeno.core.analysis.allocation.AllocationRequests.tree(this, (com.zendeno.core.comm.command.allocation.AllocationTreeRequest) request);
            case ALLOCATION_CLASSES: return com.zendeno.core.analysis.allocation.AllocationRequests.classes(this, (com.zendeno.core.comm.command.allocation.AllocationClassesRequest) request);
            case HEAP_ALLOCATION_TREE: return com.zendeno.core.analysis.allocation.AllocationRequests.heapTree(this, (com.zendeno.core.comm.command.heap.HeapAllocationTreeRequest) request);
            case HEAP_ALLOCATION_HOTSPOTS: return com.zendeno.core.analysis.allocation.AllocationRequests.heapHotspots(this, (com.zendeno.core.comm.command.heap.HeapAllocationHotspotsRequest) request);
            case EXPAND_NODE: return com.zendeno.core.analysis.allocation.AllocationRequests.expand(this, (com.zendeno.core.comm.command.ExpandNodeRequest) request);
            case COMPLEXITY: return data();
            case THREAD_DUMP: return new com.zendeno.core.comm.data.ThreadDumpData(heap() != null ? java.util.List.of(com.zendeno.core.model.ThreadSnapshot.of(heap(), getClassRegistry())) : java.util.List.of());
            case GC_UPDATE: return new com.zendeno.core.comm.data.GCUpdateData(gcData());
            case PAYLOAD_HOTSPOTS: return com.zendeno.core.comm.data.PayloadHotspotData.of(this, (com.zendeno.core.comm.request.PayloadOptions) request);
            case ALL_OBJECTS: return com.zendeno.core.comm.data.AllObjectsData.of(jfrEvents());
            default:
                throw new UnsupportedOperationException("request " + type + " is not served by this snapshot");
        }
    }
}
