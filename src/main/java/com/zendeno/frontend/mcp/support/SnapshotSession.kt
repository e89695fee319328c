package com.zendeno.frontend.mcp.support

import com.zendeno.agent.probe.ProbeInfo
import com.zendeno.core.comm.ProbeSource
import com.zendeno.core.comm.responses.AsyncTrackingConfig
import com.zendeno.core.settings.recording.RecordingType
import com.zendeno.core.data.load.LoadStatus
import com.zendeno.core.filter.FilterSpec
import com.zendeno.core.model.data.GcData
import com.zendeno.core.model.loading.LoadingPhase
import com.zendeno.core.model.snapshot.SnapshotContext
import com.zendeno.core.session.DumpSession
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.config.CallerResolver
import com.zendeno.frontend.mcp.config.RecordingConfig
import com.zendeno.frontend.mcp.tools.TelemetryTool
import com.zendeno.settings.ProbeConfig
import tools.jackson.core.JsonGenerator
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration

/**
 * The session that tools query: a snapshot file, loaded in the background, with an optional
 * baseline for comparisons. Live sessions extend it through [RecordingSession]; their snapshot is
 * written to [snapshotFile] when the recording stops and then loaded like a file.
 */
abstract class SnapshotSession(
    val sessionId: Int,
    initialState: ToolResponse,
    private val startRightAway: Boolean = true,
    outputFile: File,
    private val baselineFile: File? = null,
    val config: RecordingConfig? = null,
) {
    /** The snapshot that is (or will be) loaded. */
    val snapshotFile: File = outputFile

    /** The directory of the snapshot file. */
    val directory: File get() = snapshotFile.absoluteFile.parentFile

    @Volatile
    private var response: ToolResponse = initialState

    /** The current state, as check_status reports it. */
    val state: ToolResponse get() = response

    fun setState(newState: ToolResponse) {
        response = newState
    }

    /** Sent with progress notifications while a tool call runs long. */
    @Volatile
    var progressMessage: String? = null

    /** System.nanoTime() of the last use, for hibernation. */
    @Volatile
    var lastAccess: Long = System.nanoTime()

    @Volatile
    var isTerminated = false
        private set

    /** True once the session was closed before its work was done. */
    val isSessionCancelled: Boolean get() = isTerminated

    /** The probe configuration of a live session. */
    @Volatile
    var probeConfig: ProbeConfig? = null
        private set

    fun setupContext(probeSettings: ProbeConfig) {
        probeConfig = probeSettings
    }

    /** Picks the check_status polling interval from the file size and the load of this process. */
    private val sampler = AdaptiveSampler(outputFile)

    val progress = Progress()

    inner class Progress {
        /** The seconds to wait before the next check_status. */
        fun pollSeconds(): Int = sampler.maxSampleRate

        /** The loading phase, null when nothing loads. */
        fun loadingPhase(): LoadingPhase? = if (state.status == SessionStatus.LOADING) loadingDump?.loadingPhase else null
    }

    private val idRegistry = SessionIdRegistry()
    private val valueCache = ConcurrentHashMap<SessionVariant, Any>()
    val tracker = RepeatTracker()
    private val loadLock = Any()

    @Volatile
    private var loadingDump: DumpSession? = null

    @Volatile
    private var snapshot: LoadedSnapshot? = null

    @Volatile
    private var loadStarted = false

    /** What a loaded snapshot holds, as check_status and the datasets ask for it. */
    private class LoadedSnapshot(
        val dump: DumpSession,
        val context: SnapshotContext,
        val selection: ProbeSelector.ProbeSelection,
        val special: List<Subsystem>,
        val heapDumpInfo: HeapDumpInfo?,
        val gcData: GcData?,
        val hasAllocations: Boolean,
        val hasComplexity: Boolean,
        val hasMonitorDump: Boolean,
        val stateFilter: ToolStateFilter,
    )

    private fun loaded(): LoadedSnapshot = snapshot ?: throw ToolException(
        "The snapshot is not loaded (status '${state.status}'). Call check_status until it reports '${SessionStatus.DATA_READY}'."
    )

    /** Starts loading in the background, unless the session waits for its first use. */
    open fun scheduleLoad() {
        if (startRightAway) startLoading()
    }

    protected fun startLoading() {
        synchronized(loadLock) {
            if (loadStarted) return
            loadStarted = true
        }
        setState(ToolResponse.newCheckStatus(SessionStatus.LOADING, "Loading snapshot"))
        sampler.applyDefaultRate(true)
        ThreadPools.analysisPool.submit {
            runGuarded("The snapshot could not be loaded") {
                loadSnapshot()
            }
        }
    }

    /** Loads the snapshot file (and the baseline) and reports the result in [state]. */
    open fun loadSnapshot() {
        val file = snapshotFile
        if (!file.isFile || (baselineFile != null && !baselineFile.isFile)) {
            setState(ToolResponse.newPrepareProfiling(SessionStatus.FILE_NOT_FOUND, "${if (!file.isFile) file else baselineFile} not found"))
            return
        }
        val loadedSnapshot = analyze(file)
        baselineFile?.let { analyze(it) }?.let { baselineSnapshot = it }
        snapshot = loadedSnapshot
        loadingDump = null
        lastAccess = System.nanoTime()
        setState(
            ToolResponse(
                SessionStatus.DATA_READY,
                categories.map { it.title },
                "query",
                "",
                "The snapshot is loaded. Query the datasets listed below with the query tool.",
                JsonResponses.buildStatusJson(loadedSnapshot.context, loadedSnapshot.dump, loadedSnapshot.heapDumpInfo, hasHeapMark(), loadedSnapshot.gcData),
            )
        )
    }

    @Volatile
    private var baselineSnapshot: LoadedSnapshot? = null

    private fun analyze(file: File): LoadedSnapshot {
        val dump = DumpSession(file)
        loadingDump = dump
        dump.ensureLoaded()
        sampler.onSnapshotUpdate(LoadStatus.current())
        val context = dump.snapshot
        val stateFilter = ToolStateFilter.select(context.source(), dump.recordingType)
        val selection = ProbeSelector.selectProbes(context, dump, stateFilter)
        // HEAP asks for the heap object counts of the recording.
        val probeData = ProbeSelector.loadProbeData(dump, ProbeSource.HEAP)
        val special = buildList {
            if (dump.heap() != null) add(Subsystem.HEAP_DUMP)
            probeData.probe?.let { add(it) }
            if (ProbeSelector.hasMonitorHistory(dump)) add(Subsystem.MONITORS)
            if (TelemetryTool.hasTelemetries(dump)) add(Subsystem.TELEMETRY)
            if (dump.hasThreadDumps()) add(Subsystem.THREAD_DUMPS)
            if (dump.hasMBeanSnapshots()) add(Subsystem.MBEANS)
            if (dump.threads.threads().isNotEmpty()) add(Subsystem.THREADS)
        }
        return LoadedSnapshot(
            dump, context, selection, special,
            probeData.heapDumpInfo ?: dump.heap()?.let { HeapDumpInfo.create(dump.heapStatistics()) },
            ProbeSelector.fetchGcUpdate(dump)?.gcData(),
            ProbeSelector.hasAllocations(dump),
            ProbeSelector.hasComplexity(dump),
            ProbeSelector.hasMonitorCurrent(dump),
            stateFilter,
        )
    }

    /**
     * Runs [block] with the loaded snapshot and its baseline. A session that waits for its first
     * use starts loading here; a hibernated one is loaded again.
     */
    fun useSnapshot(block: (Session, Session?) -> Any): Any {
        lastAccess = System.nanoTime()
        ensureSnapshot()
        val loadedSnapshot = loaded()
        val provider = SessionDataProvider(this, loadedSnapshot.dump)
        val baselineProvider = baselineSnapshot?.let { SessionDataProvider(this, it.dump) } ?: return block(provider, null)
        // A comparison runs both sides through the pair's cache, so their trees share one id space.
        return block(DelegatingContext(provider, descriptorCache), DelegatingContext(baselineProvider, descriptorCache))
    }

    /** The method ids that the snapshot and its baseline share. */
    private val descriptorCache = DescriptorCache()

    /** Makes sure the snapshot is loaded or loading. */
    open fun ensureSnapshot() {
        if (!loadStarted) startLoading()
        wakeUp()
        if (state.status != SessionStatus.DATA_READY) {
            throw ToolException("The snapshot is not ready (status '${state.status}'). ${state.explanationForUser} Call check_status until it reports '${SessionStatus.DATA_READY}'.")
        }
    }

    /** Loads a hibernated snapshot again. */
    private fun wakeUp() {
        if (hibernated) {
            synchronized(loadLock) {
                if (hibernated) {
                    loadSnapshot()
                    hibernated = false
                }
            }
        }
    }

    @Volatile
    private var hibernated = false

    /** Unloads the snapshot when it was not used for [timeout]; the next use loads it again. */
    fun hibernateAfter(timeout: Duration) {
        if (snapshot == null || isTerminated || System.nanoTime() - lastAccess < timeout.inWholeNanoseconds) return
        synchronized(loadLock) {
            ZendeNoMcpServer.logInfo("Hibernating session $sessionId")
            unload()
            hibernated = true
        }
    }

    private fun unload() {
        snapshot?.dump?.close()
        baselineSnapshot?.dump?.close()
        snapshot = null
        baselineSnapshot = null
        valueCache.clear()
        idRegistry.removeForOwner(HeapQueryType.OBJECT_SET)
    }

    open fun close() {
        isTerminated = true
        unload()
    }

    /**
     * The check_status answer. File sessions have nothing to stop, so [stop] is ignored; a session
     * that waits for its first use starts loading here.
     */
    open fun writeStatus(stop: Boolean, writer: (JsonGenerator) -> Unit = {}): String {
        if (!loadStarted && this !is RecordingSession) startLoading()
        return writeStatusJson(writer)
    }

    /** The status of the session; a hibernated snapshot is loaded again, so that the catalog shows its data. */
    fun writeStatusJson(writer: (JsonGenerator) -> Unit): String {
        wakeUp()
        return state.toJson(progress.pollSeconds(), progress.loadingPhase(), writer)
    }

    open fun supportsStop() = false

    /** Runs [block]; an error ends the session's work with [message] in its state. */
    fun runGuarded(message: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            ZendeNoMcpServer.logError(e)
            setState(ToolResponse.newPrepareProfiling(SessionStatus.ERROR, "$message: ${e.message ?: e}"))
        }
    }

    /** The asynchronous call tracking of a live session, null for snapshots. */
    open fun currentStatus(): AsyncTrackingConfig? = null

    // --- The facts of the loaded snapshot ---

    val categories: Collection<Subsystem>
        get() = snapshot?.let { s -> listOfNotNull(Subsystem.CPU.takeIf { s.selection.cpu }) + s.selection.probes + s.special } ?: emptyList()

    val probes: Map<Subsystem, ProbeInfo> get() = snapshot?.selection?.probeMetaData ?: emptyMap()

    val stateFilter: ToolStateFilter get() = snapshot?.stateFilter ?: ToolStateFilter.ALL_STATES

    val heapDumpInfo: HeapDumpInfo? get() = snapshot?.heapDumpInfo

    fun hasBaseline() = baselineFile != null

    fun hasAllocations() = snapshot?.hasAllocations ?: false

    val hasComplexityData: Boolean get() = snapshot?.hasComplexity ?: false

    fun hasGcData() = snapshot?.gcData != null

    fun gcData(): GcData? = snapshot?.gcData

    fun hasMonitorDump() = snapshot?.hasMonitorDump ?: false

    /** True when the snapshot holds the request origins a browser reported. */
    fun hasOrigins() = snapshot?.dump?.dataStore() != null

    /** True when the snapshot holds recorded data: a JFR recording or recorded call trees. */
    fun hasRecording() = snapshot?.let { it.selection.cpu || it.dump.jfrEvents().isNotEmpty() } ?: false

    val isPrimaryRecording: Boolean get() = snapshot?.dump?.recordingType == com.zendeno.core.comm.request.RecordingType.PRIMARY

    fun hasHeapMark() = snapshot?.dump?.hasHeapMark() ?: false

    fun hasHeapAllocations() = snapshot?.dump?.hasHeapAllocations() ?: false

    fun hasThreadDumps() = snapshot?.dump?.hasThreadDumps() ?: false

    fun hasMBeanSnapshots() = snapshot?.dump?.hasMBeanSnapshots() ?: false

    fun hasLeakRecording(subsystem: Subsystem) = snapshot?.dump?.hasLeakRecording(subsystem.title) ?: false

    val availableRecordingType: RecordingType? get() = snapshot?.dump?.methodCallRecordingType()?.let { RecordingType.valueOf(it.uppercase()) }

    val payloadMetrics: Map<String, List<String>>
        get() = probes.entries.associate { (subsystem, info) -> subsystem.title to info.payloadMetricNames() }.filterValues { it.isNotEmpty() }

    val probeEvents: List<Subsystem> get() = probes.filter { it.value.hasEvents() }.keys.toList()

    val probeControlObjects: List<Subsystem> get() = probes.filter { it.value.hasControlObjects() }.keys.toList()

    val probeLeaks: List<Subsystem> get() = probes.filter { it.value.hasLeaks() }.keys.toList()

    open val analysis: Map<String, Map<String, String>>? get() = null

    val customProbes: List<ProbeEntry> get() = probeEntries { it.isCustom }

    /** The script probes, written as "scriptProbes". */
    val scriptProbes: List<ProbeEntry> get() = probeEntries { it.isScript }

    private fun probeEntries(filter: (Subsystem) -> Boolean) =
        categories.filter(filter).map { ProbeEntry(it.title, it.label ?: it.title, true) }

    open val extraProperties: Map<String, String>? get() = null

    open val extraWarnings: List<String>? get() = null

    open val additionalInfo: List<CallerResolver.MethodEntry> get() = emptyList()

    // --- Values and ids the datasets keep for the session ---

    @Suppress("UNCHECKED_CAST")
    fun <C> getCachedValue(variant: SessionVariant, compute: () -> C): C =
        valueCache.getOrPut(variant) { compute() as Any } as C

    fun registerId(variant: SessionVariant, internalId: Int): Long = idRegistry.register(variant, internalId)

    @Throws(ToolException::class)
    fun lookupId(id: Long): SessionStableIdContent = idRegistry.lookup(id)

    /** Loaded snapshots hold the trees they hold; no further invocation tree is loaded for a probe. */
    fun canLoadInvocationTree(subsystem: Subsystem) = false

    /** A loaded snapshot has all its control objects; nothing to prepare. */
    fun prepareControlObjects(probeName: String) {}

    /** The probe subsystems whose events can carry back traces. */
    fun getExpansionSubsystems(): List<Subsystem> = probes.keys.toList()

    fun createFilter(): FilterSpec = FilterSpec(probeConfig?.filterSettings?.filters ?: emptyList())

    /** The class name a heap query used last. */
    @Volatile
    var lastClassName: String? = null

    /** A snapshot file loaded for analysis. */
    class FileSession(
        sessionId: Int,
        snapshotFile: File,
        baselineFile: File?,
        startRightAway: Boolean,
    ) : SnapshotSession(
        sessionId,
        ToolResponse.newCheckStatus(SessionStatus.LOADING, "Loading snapshot"),
        startRightAway,
        snapshotFile,
        baselineFile,
    )
}

/** A custom or script probe of the session for check_status. */
class ProbeEntry(val subsystem: String, val name: String, val recorded: Boolean)
