/*
 * Runs a ZendeNo MCP server over standard input and output, with one shared snapshot session that
 * every session-bound tool call works on. runServer does the setup, builds the server with its
 * instructions, resources and tools, and then blocks on a latch that only the shutdown hook
 * releases. startSession and closeSession replace or clear currentSession under the object's
 * monitor, and tool calls made through createCallToolSpec reach that session through dispatchTool.
 * A background task checks the current session for hibernation every five seconds. When the client
 * closes standard input, StdinEofGuard exits the process, and the JVM exit runs the shutdown hook,
 * which closes the session and the server.
 */
package com.zendeno.frontend.mcp

import com.zendeno.agent.AgentProbe
import com.zendeno.attach.AgentPaths
import com.zendeno.common.BuildInfo
import com.zendeno.frontend.mcp.support.ListJvmsTool
import com.zendeno.frontend.mcp.support.LoadSnapshotTool
import com.zendeno.frontend.mcp.support.SnapshotSession
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.ThreadPools
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.dump.HeapDumpTool
import com.zendeno.frontend.mcp.dump.HeapScriptApi
import com.zendeno.frontend.mcp.startup.Bootstrap
import com.zendeno.frontend.mcp.config.ActionTool
import com.zendeno.frontend.mcp.config.AdvancedSettingsDoc
import com.zendeno.frontend.mcp.config.AttachTool
import com.zendeno.frontend.mcp.config.ControllerApiDoc
import com.zendeno.frontend.mcp.config.MethodScriptApiDoc
import com.zendeno.frontend.mcp.config.PrepareProfiling
import com.zendeno.frontend.mcp.config.ProbeConfigResource
import com.zendeno.frontend.mcp.probedocs.CustomProbesDoc
import com.zendeno.frontend.mcp.probedocs.EmbeddedProbeApiDoc
import com.zendeno.frontend.mcp.probedocs.InjectedProbeApiDoc
import com.zendeno.frontend.mcp.tools.CheckStatusTool
import com.zendeno.frontend.mcp.tools.DatasetReferenceTool
import com.zendeno.frontend.mcp.tools.QueryTool

import io.modelcontextprotocol.json.jackson3.JacksonMcpJsonMapper
import io.modelcontextprotocol.server.McpServer
import io.modelcontextprotocol.server.McpSyncServer
import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest
import io.modelcontextprotocol.spec.McpSchema.ServerCapabilities
import io.modelcontextprotocol.spec.McpSchema.Tool
import io.modelcontextprotocol.spec.McpServerTransportProvider

import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.io.PrintStream
import java.time.Duration
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Level
import java.util.logging.Logger

import kotlin.system.exitProcess
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import tools.jackson.databind.MapperFeature
import tools.jackson.databind.json.JsonMapper

/**
 * Singleton, so the session, counter, temp directory and mapper are process-wide state shared by
 * all tool calls and the scheduler thread.
 */
object ZendeNoMcpServer {
    /**
     * Refers to the same singleton object, not to a separate copy.
     */
    val instance = this

    /**
     * Masking keeps the low 31 bits, so the string is never negative; a pid of 12345 stays
     * "12345". closeSession uses it as the name of the per-process classes directory.
     */
    val pid =
        (ProcessHandle.current().pid() and 0x7FFF_FFFFL).toString()

    private val logger = Logger.getLogger("ZendeNo")
    /**
     * Alphabetical sorting is off, so serialized properties keep their declared order; runServer
     * also wraps this mapper for the MCP transport.
     */
    val jsonMapper = JsonMapper.builder()
        .disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY).build()
    private val random = Random()

    /**
     * Converting to UInt keeps the low 32 bits of the random long, so the name has at most eight
     * hex digits. It is fixed once when the object is initialized, and closeSession deletes it
     * unless temp files are kept.
     */
    val tempDir = File(McpMain.dataDir(), random.nextLong().toUInt().toHexString())

    private val toolBuilder = McpToolSpecs()

    /**
     * parseBoolean returns false for a missing property and true only for "true" in any letter
     * case.
     */
    val isKeepTempFiles = java.lang.Boolean.parseBoolean(System.getProperty("zendeno.mcpKeepTempFiles"))
    /**
     * A missing or non-numeric property falls back to 15 minutes; a value of "30" gives 30
     * minutes.
     */
    private val hibernationTimeout = (System.getProperty("zendeno.hibernationMinutes")?.toLongOrNull() ?: 15).toDuration(DurationUnit.MINUTES)
    /**
     * Changed only inside the synchronized startSession, so session numbers are handed out one at
     * a time.
     */
    private var sessionCounter = 1

    /**
     * The getter locks the same monitor as startSession and closeSession, so readers wait while a
     * session is being replaced or closed. The private setter means only those two methods change
     * it.
     */
    var currentSession: SnapshotSession? = null
        @Synchronized get
        private set

    /**
     * A subsystem is kept if it is custom or if its probe is not UNLISTED; a subsystem with a null
     * probe yields null here, which is not UNLISTED, so it is kept too.
     */
    fun describeSubsystems(): String = Subsystem.ALL
        .filter { it.isCustom || it.probe?.agentProbe != AgentProbe.UNLISTED }
        .joinToString(", ")

    /**
     * Blocks the calling thread until shutdown counts the latch down, so this call returns only
     * while the JVM is exiting. McpMain.setup and Bootstrap.prepare run before any transport or
     * server object exists.
     */
    fun runServer(target: PrintStream) {
        McpMain.setup()
        Bootstrap.prepare()

        val mcpJsonMapper = JacksonMcpJsonMapper(jsonMapper)
        // Input is read through StdinEofGuard, so a client that closes the pipe ends the process
        // instead of leaving it idle.
        val source = wrapStdin(System.`in`)
        // Protocol messages are written to the given target stream, not to System.out directly.
        val transportProvider = StdioServerTransportProvider(mcpJsonMapper, source, target)

        // Logs the full pid; the masked pid field is used only for the classes path.
        logInfo("ZendeNo MCP Server ${BuildInfo.VERSION} starting (PID ${ProcessHandle.current().pid()})")
        logInfo("Native dir is ${AgentPaths.nativeDir(true)}")

        val server = buildServer(transportProvider)
        val latch = CountDownLatch(1)
        // The hook runs on any JVM exit, including the exitProcess call in StdinEofGuard, and it
        // closes the session and releases the latch below.
        Runtime.getRuntime().addShutdownHook(Thread { shutdown(server, latch) })

        // Runs with a fixed delay of five seconds, starting five seconds after this call; runs
        // never overlap because each delay starts when the previous run ends.
        ThreadPools.schedulerPool.scheduleWithFixedDelay(ZendeNoMcpServer::hibernateSessions, 5, 5, TimeUnit.SECONDS)

        // maxMemory reports Long.MAX_VALUE when there is no limit, and the heap note is then left
        // out; 4294967296 bytes is shown as 4096 MiB.
        val maxHeap = Runtime.getRuntime().maxMemory()
        logInfo("ZendeNo MCP Server ready${if (maxHeap == Long.MAX_VALUE) "" else " (Maximum Heap: ${(maxHeap / 1024 / 1024)} MiB)"}")
        latch.await()
    }

    /**
     * Creates a synchronous server with a ten-minute request timeout and sends the workflow
     * instructions to clients, with the resource URIs inserted into the text. It declares tool and
     * resource support with listChanged and subscribe set to false, and registers nine resources
     * and eight tools. Each tool object is created fresh here and keeps only the specification it
     * returns.
     */
    private fun buildServer(transportProvider: McpServerTransportProvider) =
        McpServer.sync(transportProvider).requestTimeout(Duration.ofMinutes(10))
            .serverInfo("ZendeNo", BuildInfo.VERSION)
            .instructions(
                """
                |Workflow Rules for performance recording:
                |Setup: For profiling a new Java process, call prepare_profiling to get the required JVM parameter. For attaching to a
                |running JVM, call attach. Both create live sessions that support attached_action while recording.
                |Finishing a recording saves a snapshot and disconnects. For another recording on the same JVM, call attach with its PID.
                |prepare_profiling tokens are single-use startup parameters. If the user has a complex scenario, suggest they manually record a .jps file in ZendeNo
                |and use load_snapshot instead. If the application itself should drive recording (for example saving a snapshot when a rare
                |error occurs), the Controller API for application code is documented in the ${ControllerApiDoc.uri()} resource.
                |Use check_status to check for data availability.
                |
                |Discovery and drill-down: Once data is available, call check_status to see the datasets list, then use query
                |to retrieve and analyze them. Filtering, sorting, projection and aggregation belong in the jq expression, not in repeated tool
                |calls. Keep results small by projecting fields and slicing with .[0:N], oversized results are truncated and marked as such.
                |For back traces and call tree children, use the expand(expansionId) jq builtin inline in the expression.
                |
                |Thread states: the default running view hides time spent waiting. When CPU usage is low but the app is slow, re-query with
                |threadStatus "all" (wall clock time), or "net_io" for database and REST wait and "blocked"/"waiting" for lock and
                |inter-thread analysis.
                |
                |Threads: performance datasets merge all threads by default. When the question targets a specific thread or a thread pool,
                |find it in the threads.list dataset (each row carries the per-state time breakdown), then pass its threadId
                |as the thread parameter, a group name as threadGroup, or thread "virtual" for all virtual threads.
                |To find out which threads contribute to a cpu hotspot or call tree node, pass its expansionId to the threads(expansionId) jq builtin.
                |Combine with threadStatus to see where the selected threads spend waiting or blocked time.
                |
                |Invocation counts: sampling produces no invocation counts. If the analysis needs call counts (how often a method was
                |invoked), re-record with "recordingConfig": {"advanced": {"methodCallRecordingType": "instrumentation", "filter": "<application packages>"}}.
                |
                |Exceptional invocations: when the question is why a call is occasionally slow, record with instrumentation, query
                |performance.outliers for methods whose maxMicros deviates strongly from avgMicros, then re-record with the method
                |copied into "recordingConfig": {"advanced": {"exceptionalMethods": [...]}} and expand the nodes marked
                |exceptionalRun in performance.callTree to inspect single slow invocations. The outlier times are measured in the
                |thread status reported as threadStatus in the result (all = wall clock), set
                |"recordingConfig": {"advanced": {"exceptionalTimeType": "waiting"}} when re-recording to analyze a different thread state.
                |
                |Workflow Rules for heap dump analysis:
                |Setup: Use load_snapshot to load an existing HPROF or JPS snapshot or use create_heap_dump to dump the heap of
                |a running JVM. Use check_status to check for data availability.
                |
                |Discovery: Once data is available, call check_status to see the datasets list, then use query to retrieve and
                |analyze the heap dump (class histogram, biggest objects, instances). Use the retained(id), incoming(id), outgoing(id),
                |pathToRoot(id), preview(id), referrersByClass(id) and referencesByClass(id) jq builtins with object ids to follow the object graph. Heap datasets are not available for
                |snapshot comparisons.
                |
                |Heap scripts: filtering beyond the value filter and grouping by computed keys are done with Java scripts - the filterScript parameter of
                |heap.instances and heap.sizes and the custom_grouping inspection of heap.inspectionResult. Read the ${HeapScriptApi.uri()} resource
                |for the script API before writing a heap script.
                |
                |Workflow rules for probe events:
                |Probe subsystems (jdbc, http_server, ...) record aggregated hot spots by default; individual events (single SQL statements,
                |HTTP requests, ...) require event recording: "recordingConfig": {"advanced": {"probeConfig": {"<subsystem>": {"events": true}}}},
                |or a snapshot recorded with events. The probeEvents section of check_status lists the subsystems with recorded events.
                |probe.events serves the individual events: its arguments filter and select globally over the full event set, the jq expression
                |only sees the returned page - use matchedCount to judge selectivity and narrow with from/to, minMicros, types or text.
                |probe.eventTimeline localizes bursts in time, probe.eventHistogram estimates the duration distribution and percentiles.
                |Rows with an expansionId have a back trace for expand(expansionId).
                |Probes with open/close resources (jdbc connections, files, sockets, processes) also record control objects:
                |probe.controlObjects lists the still open objects oldest first, the leak analysis entry point - expand the
                |openExpansionId of a leak candidate for the stack trace of the open call, the probeControlObjects section of
                |check_status lists the subsystems with control objects, most probes have none.
                |Beyond the fixed set of built-in probes, probes written for the profiled application are recorded as
                |custom:<fully qualified probe class name> subsystems - read the ${CustomProbesDoc.uri()} resource first.
                |Probes declared as scripts in recordingConfig.advanced.scriptProbes need no deployment and appear as script:<name>.
                |
                |Workflow rules for GC data:
                |The gc subsystem records JFR garbage collection data. Recordings started through this server include it
                |by default; in snapshots recorded elsewhere it depends on the source - the ZendeNo UI only collects GC
                |data while GC recording was active, JFR files carry GC events in most configurations. The
                |snapshotInfo.gcInfo block of check_status appears when GC data exists and holds the aggregate pause and collection statistics and the
                |collector configuration, the gc.collections dataset serves the individual collections:
                |cause, pause times, phases, reference counts and heap/metaspace usage before and after each GC, plus the
                |GC flags and the full configuration in the header. Find pause outliers with sort_by(-.longestPauseMicros),
                |explain a long pause with its cause and phases, follow the leak slope in heapUsedAfterBytes. GC collections
                |carry no back traces, correlate causes like "G1 Humongous Allocation" with the allocation datasets.
                |
                |Workflow rules for lock and monitor analysis:
                |Lock contention is invisible in CPU data, threads blocked on a lock burn no CPU. Record monitors by passing
                |"recordingConfig": {"recordMonitors": true} on attach or prepare_profiling, or load a snapshot that
                |contains monitor recording. Start with the monitor.stats
                |dataset to find the monitors, threads or classes with the most lost time, use monitor.timeline to locate contention bursts in time,
                |then drill into monitor.history for individual locking situations with stack traces and monitor.graph for lock-order inversions.
                |When the question is whether a live JVM is deadlocked right now, call attached_action with action
                |monitorDump in a live session; attach-mode
                |dumps show java.util.concurrent locks only, not intrinsic (synchronized) monitors.
                |
                |Workflow rules for thread dumps:
                |A thread dump captures the state and stack trace of every thread at one point in time. In a live session, call
                |attached_action with action threadDump (with includeVirtualThreads for the
                |virtual thread population and its container hierarchy). For recordings
                |from JVM start or captures at events like CPU or heap thresholds, configure threadDump actions in recordingConfig.triggers.
                |After the recording is stopped, the threads.dumps dataset lists the captured dumps and expand(expansionId) returns
                |the grouped thread tree of a dump, where threads with identical stack traces collapse into one group. Sort groups by count to find
                |where a large thread population is parked, compare two dumps to find threads stuck at the same stack trace. Thread dumps carry
                |no lock ownership data, for deadlocks and lock analysis use attached_action with action
                |monitorDump and the monitor datasets.
                |
                |Workflow rules for MBean data:
                |In a live session, call attached_action with action mbeanSnapshot to capture
                |the current JMX MBean attribute values
                |into the session snapshot, for exploration usually unfiltered, labeled when taking a series. For recordings from
                |JVM start, periodic captures or captures at events like heap thresholds, configure mbeanSnapshot actions in
                |recordingConfig.triggers of attach or prepare_profiling instead. After the
                |recording is stopped, the mbean.snapshots dataset serves the captured snapshots: catalog, MBean names per
                |snapshot, attribute values per MBean. MBean values recorded continuously as custom telemetries are in the
                |telemetry.list dataset.
                |
                |Workflow rules for live actions:
                |In a live session, the attached_action tool performs point-in-time actions on the live JVM.
                |markHeap marks all current heap objects as old, so a heap dump taken later distinguishes
                |objects allocated afterwards. heapDump takes a heap dump into the session snapshot without
                |stopping the recording, use create_heap_dump instead to stop and analyze the heap immediately.
                |startRecording and stopRecording start or stop the recording of subsystems
                |like cpu or monitors in the running session, they do not end the session.
            """.trimMargin()
            ).capabilities(ServerCapabilities.builder().tools(false).resources(false, false).build())
            .resources(
                DatasetReferenceTool.specification(),
                AdvancedSettingsDoc.specification(),
                ProbeConfigResource.specification(),
                CustomProbesDoc.specification(),
                MethodScriptApiDoc.specification(),
                HeapScriptApi.specification(),
                ControllerApiDoc.specification(),
                EmbeddedProbeApiDoc.specification(),
                InjectedProbeApiDoc.specification(),
            )
            .tools(
                PrepareProfiling().toolSpecification(),
                LoadSnapshotTool().toolSpecification(),
                AttachTool().toolSpecification(),
                CheckStatusTool().toolSpecification(),
                QueryTool().toolSpecification(),
                HeapDumpTool().toolSpecification(),
                ActionTool().toolSpecification(),
                ListJvmsTool().toolSpecification(),
            ).build()

    /**
     * Also called from the shutdown hook. Temp files are removed only when
     * zendeno.mcpKeepTempFiles is not "true".
     */
    @Synchronized
    fun closeSession() {
        // The session is closed before the reference is cleared, so no caller can still get a
        // session that is being torn down.
        currentSession?.close()
        currentSession = null

        // Cleanup happens only here and not in startSession, so replacing a session keeps earlier
        // temp files until the next close or shutdown.
        if (isKeepTempFiles.not()) {
            tempDir.deleteRecursively()
            // Deletes the classes directory named after the masked pid next to the location that
            // BuildInfo reports.
            File(BuildInfo.current().location().parent, "classes/$pid").deleteRecursively()
        }
    }

    /**
     * The whole swap holds the monitor, so tool calls that read currentSession wait until the new
     * session is installed or the block fails.
     */
    @Synchronized
    fun <T : SnapshotSession> startSession(block: (counter: Int) -> T): T {
        currentSession?.close()
        // Cleared at once, so a block that throws leaves no closed session current.
        currentSession = null
        // The counter goes up before the block runs, so a block that throws still uses up its
        // number; if the block for 3 fails, the next session gets 4.
        val number = sessionCounter
        sessionCounter += 1
        val session = block(number)
        // Loading is scheduled before the session becomes current, so callers never see a new
        // session whose load has not been requested.
        session.scheduleLoad()
        currentSession = session
        return session
    }

    /**
     * The exchange is ignored. Every call is sent through dispatchTool, so these tools fail with
     * "No session started" until startSession has run.
     */
    fun createCallToolSpec(
        tool: Tool,
        method: (request: CallToolRequest, session: Session, baseline: Session?) -> Any
    ) = toolBuilder.createToolSpecification(tool, 13) { _, request ->
        dispatchTool(method, request)
    }

    /**
     * Unlike createCallToolSpec, the method gets the exchange and request directly and needs no
     * current session, which suits tools that create a session.
     */
    fun createToolSpec(tool: Tool, method: (exchange: McpSyncServerExchange, request: CallToolRequest) -> String) =
        toolBuilder.createToolSpecification(tool, 10, method)

    // Wraps standard input so that EOF, which means the client is gone, shuts the server down
    private fun wrapStdin(rawStdin: InputStream): InputStream = StdinEofGuard(rawStdin)

    /**
     * Logs at SEVERE with the fixed message "exception" and the throwable attached.
     */
    fun logError(e: Throwable) {
        logger.log(Level.SEVERE, "exception", e)
    }

    fun logInfo(message: String) {
        logger.info(message)
    }

    /**
     * The session and temp files are cleaned up before the server closes, and the latch is counted
     * down last, so runServer returns only after both are done.
     */
    private fun shutdown(server: McpSyncServer, latch: CountDownLatch) {
        logInfo("ZendeNo MCP Server shutting down")
        closeSession()
        server.closeGracefully()
        latch.countDown()
    }

    /**
     * Reads the current session once; if it is null, nothing happens on this run.
     */
    private fun hibernateSessions() {
        currentSession?.hibernateAfter(hibernationTimeout)
    }

    private fun invokeTool(
        method: (CallToolRequest, Session, Session?) -> Any, request: CallToolRequest,
        session: Session, baseline: Session?
    ) = method(request, session, baseline)

    /**
     * Throws ToolException when no session is current. Otherwise useSnapshot supplies the session
     * and a baseline that may be null, and the method's result is returned unchanged.
     */
    private fun dispatchTool(
        method: (request: CallToolRequest, session: Session, baseline: Session?) -> Any,
        request: CallToolRequest,
    ) = (currentSession
        ?: throw ToolException("No session started")).useSnapshot { session, baseline ->
        invokeTool(method, request, session, baseline)
    }

    /**
     * Both read overloads are checked, and FilterInputStream.read(byte[]) goes through the
     * three-argument overload, so every normal read path can detect end of input.
     */
    class StdinEofGuard(delegate: InputStream) : FilterInputStream(delegate) {
        /**
         * compareAndSet lets only the first end-of-input log and call exitProcess; any later -1 is
         * returned to the reader as is.
         */
        private val eofSeen = AtomicBoolean(false)

        override fun read(): Int = checkEof(super.read())

        override fun read(b: ByteArray, off: Int, len: Int): Int =
            checkEof(super.read(b, off, len))

        private fun checkEof(count: Int): Int {
            // Only -1 means end of input; a count of 0 from a zero-length read passes through.
            if (count == -1 && eofSeen.compareAndSet(false, true)) {
                logInfo("Standard input closed by the client - shutting down")
                // Exits with status 0, which runs the registered shutdown hook and so closes the
                // session and server.
                exitProcess(0)
            }
            return count
        }
    }

    const val LIMIT = 100
}
