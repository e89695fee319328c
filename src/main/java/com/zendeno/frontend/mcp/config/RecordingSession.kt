/*
 * Runs a live profiling session against an attached JVM: it opens an AgentConnection, switches on
 * the configured recordings and start triggers, runs ad-hoc actions while recording, and on stop
 * asks the agent to save a snapshot file that the base class then loads. Two one-shot latches
 * coordinate the threads. stopLatch is released by stopRecording, close, a data-ready state report
 * or a fatal connection event, and saveLatch by the save callbacks, close or a fatal event.
 * connect must run before startRecording, and scheduleLoad or loadSnapshot then block in
 * waitForFinish until the stop and the save. State changes go through the inherited lock and
 * setState, and most of them are skipped once the session is terminated.
 */
package com.zendeno.frontend.mcp.config

import com.zendeno.core.comm.RequestType
import com.zendeno.core.comm.connection.AgentConnection
import com.zendeno.core.comm.handlers.RecorderProvider
import com.zendeno.core.remote.connection.attach.ProtocolMessage
import com.zendeno.core.comm.requests.AttachOptions
import com.zendeno.core.comm.requests.ComplexitySettings
import com.zendeno.core.comm.requests.InlineAsyncSettings
import com.zendeno.core.comm.requests.MonitorSettings
import com.zendeno.core.comm.requests.Recorder
import com.zendeno.core.comm.requests.RecorderOption
import com.zendeno.core.comm.requests.ThreadDumpRequest
import com.zendeno.core.comm.requests.heap.HeapDumpRequest
import com.zendeno.core.comm.responses.AckResponse
import com.zendeno.core.comm.responses.AsyncTrackingConfig
import com.zendeno.core.comm.responses.HeapMarkResponse
import com.zendeno.core.comm.responses.RecordingStateResponse
import com.zendeno.core.comm.responses.ThreadDumpInfo
import com.zendeno.core.snapshot.SnapshotContents
import com.zendeno.core.threads.ThreadDump
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.DeadlockReportWriter
import com.zendeno.frontend.mcp.support.MBeanSnapshotTaker
import com.zendeno.frontend.mcp.support.SessionStatus
import com.zendeno.frontend.mcp.support.SnapshotSession
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.ThreadPools
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.ToolResponse
import com.zendeno.frontend.mcp.tools.ThreadDumpExporter
import java.io.StringWriter
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock

/**
 * Backs a live session in two phases: [connect] establishes the agent connection, [startRecording]
 * then applies the configuration and starts the recording clock. On stop, the agent saves the
 * session snapshot, which is then loaded.
 */
sealed class RecordingSession(
    sessionId: Int,
    processId: Long?,
    initialState: ToolResponse,
    config: RecordingConfig? = null,
) : com.zendeno.frontend.mcp.support.RecordingSession(sessionId, initialState, recordingConfig = config) {

    /**
     * Serializes disconnectAgent, so closing the connection and clearing the field happen together
     * even when the close, save and load threads disconnect at the same time.
     */
    private val stopLock = Any()

    /**
     * Count of one, so the first of the several releasers ends the wait in waitForFinishAndSave
     * and later countDown calls have no effect.
     */
    private val stopLatch = CountDownLatch(1)
    /**
     * Released by the success or error callback of the snapshot save, by close, or by a fatal
     * connection event; waitForFinishAndSave waits on it for at most an hour.
     */
    private val saveLatch = CountDownLatch(1)

    /**
     * nanoTime base set by startRecording; waitForFinishAndSave subtracts it from the current time
     * to work out how much of a timeout is left, and it stays zero until the recording starts.
     */
    protected var startNanos: Long = 0
        private set

    /**
     * Written by connect and disconnectAgent and read from tool calls and daemon threads, so it is
     * volatile; it is null before connect and after any disconnect.
     */
    @Volatile
    protected var connection: AgentConnection? = null

    /**
     * Keeps the MBean snapshots taken by actions until waitForFinishAndSave copies them into the
     * snapshot contents.
     */
    private val mbeanSnapshotTaker = MBeanSnapshotTaker()
    /**
     * Thread dump actions append here from tool and trigger threads while the save reads the list;
     * dumps that repeat across calls are collapsed by distinct() at save time.
     */
    private val threadDumps = CopyOnWriteArrayList<ThreadDump>()
    /**
     * Triggers are split by kind once: start triggers run at the end of startRecording and stop
     * triggers just before the save. Without a config both lists are empty.
     */
    private val startTriggers = config?.triggers?.filter { it.kind == Trigger.TriggerKind.START } ?: emptyList()
    private val stopTriggers = config?.triggers?.filter { it.kind == Trigger.TriggerKind.STOP } ?: emptyList()

    /**
     * Set by a data-ready state report from the connection listener or from the synchronous query
     * during the save; together with partial it decides the data flag passed to
     * requestSnapshotSave.
     */
    @Volatile
    private var dataReady = false

    @Volatile
    private var partial = false

    /**
     * Most recent async tracking config that a state report had enabled; currentStatus falls back
     * to it when the base class has none.
     */
    @Volatile
    private var lastStatus: AsyncTrackingConfig? = null

    protected val recorder: Recorder

    /**
     * Subclasses may replace this text, which becomes the explanation of the RECORDING state.
     */
    protected open val startMessage: String
        get() = "Recording has been started and will continue until the JVM terminates or until stopped with the check_status tool."

    /**
     * Produces the system property form of the injected probe names from the config, or nothing
     * when the config declares none.
     */
    protected val probeDiscoveryParameter: String
        get() {
            val injected = ProbeClassNames.injectedProbeNames(config)
            return if (injected.isEmpty()) "" else ProbeClassNames.toSystemProperty(injected)
        }

    /**
     * Builds the probe settings from the config, hands them to setupContext and creates the
     * recorder from them with the default option.
     */
    init {
        this.processId = processId
        val probeSettings = ConfigBuilder.buildConfig(config)
        setupContext(probeSettings)
        recorder = probeSettings.createRecorder(false, false).also {
            it.configure(RecorderOption.DEFAULT)
        }
    }

    /**
     * Takes a heap dump in the background for the session attached to [pid] and then stops the
     * recording. Returns null when the session is terminated or belongs to another process, the
     * unchanged state while a heap dump or a stop is pending, and throws when the session is still
     * attaching or in any other state than recording.
     */
    fun takeHeapDump(pid: Long): ToolResponse? {
        // Both early returns happen before the lock is taken, so a call for a terminated session
        // or another pid changes nothing.
        if (isTerminated) {
            return null
        }
        if (processId != pid) {
            return null
        }
        // Checking the status and switching to DUMPING_HEAP under one lock lets only one caller
        // start a dump: a second call sees DUMPING_HEAP and gets the current state back.
        lock.withLock {
            val current = state
            when (current.status) {
                SessionStatus.DUMPING_HEAP, SessionStatus.STOP_PENDING -> return current
                SessionStatus.ATTACHING -> throw ToolException("Cannot take a heap dump while the session is still attaching. Call check_status until it reports 'recording' and try again.")
                SessionStatus.RECORDING -> setState(ToolResponse.newCheckStatus(SessionStatus.DUMPING_HEAP, "Taking heap snapshot in the profiling session"))
                else -> throw ToolException("Cannot take a heap dump: the current session for this JVM is in state '${current.status}', a new heap dump would discard its loaded data. Query the existing data instead, or attach again to replace the session.")
            }
        }
        // The dump runs on a daemon thread, so the tool returns at once with DUMPING_HEAP. When
        // the agent call finishes, stopRecording accepts DUMPING_HEAP, moves to STOP_PENDING and
        // releases stopLatch.
        ThreadPools.startDaemon("mcp-allocated-heap-dump") {
            runGuarded("An error occurred while taking the heap snapshot") {
                // The connection can be cleared between the state switch and this point; the
                // exception then reaches runGuarded with the message above.
                val agent = connection ?: throw IllegalStateException()
                // The first argument is the position that HeapDumpAction fills from fullGc, so
                // this dump always asks for a full GC.
                agent.call(RequestType.TAKE_HEAP_DUMP, HeapDumpRequest(true, false, true, true, true))
                stopRecording()
            }
        }
        // Read after the lock is released, so this is usually DUMPING_HEAP, or a later state if
        // the background thread has already moved on.
        return state
    }

    /**
     * Marks all instances currently on the heap as old so that objects allocated afterwards count
     * as new in heap dumps taken from the running recording.
     */
    private fun awaitHeapMark(agent: AgentConnection) {
        // One-shot latch released by the asynchronous response callback whatever the response
        // holds; after 60 seconds without a callback the tool fails.
        val latch = CountDownLatch(1)
        agent.dataProvider.execute(RequestType.MARK_HEAP, null, HeapMarkResponse::class.java) {
            latch.countDown()
        }
        if (!latch.await(60, TimeUnit.SECONDS)) {
            throw ToolException("marking the heap timed out")
        }
    }

    override fun currentStatus(): AsyncTrackingConfig? {
        return super.currentStatus() ?: lastStatus
    }

    /**
     * A probe subsystem is visible when its probe is built in or its probe session in probeConfig
     * is enabled. A subsystem without a probe is visible when its label is one of the event probe
     * names in the config.
     */
    private fun isVisibleCategory(subsystem: Subsystem): Boolean {
        val probe = subsystem.probe
        return if (probe != null) {
            probe.definition.isBuiltIn || probeConfig?.probeSessions?.get(probe.name)?.isEnabled == true
        } else {
            subsystem.label in ProbeClassNames.eventProbeNames(config)
        }
    }

    /**
     * Passes flags on only when at least one is set: [false, false] gives null and [false, true]
     * is returned as is. A missing probe, session or flag array also gives null.
     */
    private fun getMethodFilter(subsystem: Subsystem): BooleanArray? {
        val probe = subsystem.probe ?: return null
        val session = probeConfig?.probeSessions?.get(probe.name) ?: return null
        val flags = session.probeFlags ?: return null
        return if (flags.any { it }) flags else null
    }

    /**
     * Both checks raise the same error, because the connection can be gone even after the status
     * still read RECORDING.
     */
    fun runAttachedAction(action: Action): String {
        if (state.status != SessionStatus.RECORDING) {
            throw ToolException("attached_action requires a running recording session")
        }
        val agent = connection ?: throw ToolException("attached_action requires a running recording session")
        return executeAction(action, agent, null)
    }

    /**
     * defaultLabel is the trigger description when called from runTriggers and null for attached
     * actions, so an action's own label always wins.
     */
    private fun executeAction(action: Action, agent: AgentConnection, defaultLabel: String?): String = when (action) {
        is Action.MbeanSnapshotAction -> {
            val label = action.label ?: defaultLabel
            val count = mbeanSnapshotTaker.takeSnapshot(agent, action.filter, label)
            mbeanSnapshotMessage(count)
        }

        is Action.ThreadDumpAction -> {
            // The response is cast to ThreadDumpInfo, and its last dump is treated as the one just
            // taken and gets the label.
            val info = agent.call(RequestType.THREAD_DUMP, ThreadDumpRequest(true, action.includeVirtualThreads))!! as ThreadDumpInfo
            val dump = info.threadDumps.lastOrNull() ?: throw ToolException("the agent did not return a new thread dump")
            val label = action.label ?: defaultLabel
            if (label != null) {
                dump.label = label
            }
            // Every dump in the response is kept; repeats across calls are removed by distinct()
            // when the snapshot is saved.
            threadDumps.addAll(info.threadDumps)
            ThreadDumpExporter.exportDump(dump.context(), dump.header(), agent.dataProvider.startTimeMicros)
        }

        is Action.MonitorDumpAction -> DeadlockReportWriter.buildReport(agent.dataProvider, agent.dataProvider.startTimeMicros, true)

        is Action.HeapDumpAction -> {
            // The dump stays in the agent and is only returned as part of the session snapshot;
            // the reply is a JSON message with a suggested next step.
            agent.call(RequestType.TAKE_HEAP_DUMP, HeapDumpRequest(action.fullGc, false, true, true, true))
            StringWriter().also { string ->
                ZendeNoMcpServer.jsonMapper.createGenerator(string).use { json ->
                    json.writeStartObject()
                    json.writeStringProperty(
                        "message",
                        "Heap dump taken. It stays in the agent and becomes part of the session snapshot when the recording stops, the recording keeps running.",
                    )
                    json.writeStringProperty(
                        "suggestedNextTools",
                        "check_status with stopRecording to finish the recording, then the heap.* datasets",
                    )
                    json.writeEndObject()
                }
            }.toString()
        }

        is Action.MarkHeapAction -> {
            // Blocks this call until the agent answers, for at most 60 seconds.
            awaitHeapMark(agent)
            StringWriter().also { string ->
                ZendeNoMcpServer.jsonMapper.createGenerator(string).use { json ->
                    json.writeStartObject()
                    json.writeStringProperty(
                        "message",
                        "Heap marked. All instances currently on the heap are marked as old, objects allocated from now on count as new in heap dumps taken from this session.",
                    )
                    json.writeStringProperty(
                        "suggestedNextTools",
                        "create_heap_dump after the operation of interest has run",
                    )
                    json.writeEndObject()
                }
            }.toString()
        }

        is Action.RecordingAction -> applyRecordingAction(agent, action)
        else -> throw ToolException("the action is not available for live execution")
    }

    private fun applyRecordingAction(agent: AgentConnection, action: Action.RecordingAction): String {
        // Exclusivity is only enforced when starting; stopping cpu and allocations in one action
        // is allowed.
        if (action.isRecordingStart && action.isCpu && action.isAllocations) {
            throw ToolException("'cpu' and 'allocations' cannot be started together - the two recording modes are exclusive")
        }
        val started = ArrayList<String>()
        if (action.isCpu) {
            agent.recordCpuData(action.isRecordingStart)
            started.add(Subsystem.CPU.title)
        }
        if (action.isAllocations) {
            agent.recordAllocations(action.isRecordingStart)
            started.add("allocations")
        }
        if (action.isMonitors) {
            // Without a monitoring block the fallback thresholds are used; start and stop both
            // send the thresholds along with the start flag.
            val monitoring = config?.monitoring ?: MonitorRecording(1000, 100000)
            agent.dataProvider.execute(RequestType.MONITOR_SETTINGS, MonitorSettings(action.isRecordingStart, monitoring.blockingThresholdMicros, monitoring.waitingThresholdMicros))
            started.add(Subsystem.MONITORS.title)
        }
        if (action.isComplexity) {
            // Used only as a check: complexity is allowed only when the session was attached with
            // complexity methods configured.
            config?.advanced?.complexityMethods
                ?: throw ToolException("'complexity' requires recordingConfig.advanced.complexityMethods in this session - re-attach with it configured")
            agent.dataProvider.execute(RequestType.COMPLEXITY_SETTINGS, ComplexitySettings(action.isRecordingStart))
            started.add("complexity")
        }
        val unregisteredProbes = ArrayList<String>()
        // Each listed probe is attached or detached. On start, a custom probe that the JVM has not
        // registered is still attached but also named in a warning.
        for (subsystem in action.probes) {
            val probeClass = subsystem.label!!
            if (action.isRecordingStart && subsystem.isCustom && probeClass !in agent.dataProvider.registeredProbes.keys) {
                unregisteredProbes.add(subsystem.title)
            }
            agent.attachProbe(action.isRecordingStart, probeClass, isVisibleCategory(subsystem), getMethodFilter(subsystem))
            started.add(subsystem.title)
        }
        // The started list also names stopped subsystems. For example, starting cpu and monitors
        // yields "Started recording of " followed by the CPU title and then the monitors title.
        return StringWriter().also { string ->
            ZendeNoMcpServer.jsonMapper.createGenerator(string).use { json ->
                json.writeStartObject()
                json.writeStringProperty(
                    "message",
                    "${if (action.isRecordingStart) "Started recording of " else "Stopped recording of "}${started.joinToString(", ")}. The session keeps recording until the JVM terminates or check_status is called with stopRecording.",
                )
                if (unregisteredProbes.isNotEmpty()) {
                    json.writeStringProperty(
                        "warning",
                        "not registered in the JVM: ${unregisteredProbes.joinToString(", ")} - the recording setting is stored and applies if the probe registers later; check the probe class name, and for injected probes set \"injected\": true in recordingConfig.advanced.probeConfig so the discovery VM parameter is passed, or start the JVM with -D${ProbeClassNames.CUSTOM_PROBES_PROPERTY}=<probe class name>",
                    )
                }
                json.writeEndObject()
            }
        }.toString()
    }

    /**
     * Always writes mbeanCount, including the zero case, in which the message says that no
     * snapshot was taken.
     */
    private fun mbeanSnapshotMessage(count: Int) = StringWriter().also { string ->
        ZendeNoMcpServer.jsonMapper.createGenerator(string).use { json ->
            json.writeStartObject()
            if (count == 0) {
                json.writeStringProperty("message", "The filter matched no MBeans, no snapshot was taken. Try a different filter or none at all.")
            } else {
                json.writeStringProperty("message", "MBean snapshot with $count MBeans taken. It will be part of the session snapshot when the recording is stopped.")
            }
            json.writeNumberProperty("mbeanCount", count)
            json.writeStringProperty("suggestedNextTools", "check_status with stopRecording to finish the recording, then the mbean.snapshots dataset")
            json.writeEndObject()
        }
    }.toString()

    /**
     * Executes the configured actions of the given triggers on the attached JVM, failures logged.
     */
    private fun runTriggers(triggers: List<Trigger>) {
        // Without a connection no trigger runs. A failing action is logged and the rest still run,
        // each labelled with its trigger's description by default.
        val agent = connection ?: return
        for (trigger in triggers) {
            for (action in trigger.actions) {
                try {
                    executeAction(action, agent, trigger.describe())
                } catch (e: Exception) {
                    ZendeNoMcpServer.logInfo("executing the ${trigger.kind.mcpName} trigger action failed")
                    ZendeNoMcpServer.logError(e)
                }
            }
        }
    }

    /**
     * Only RECORDING and DUMPING_HEAP lead to a stop; any other status returns the current state
     * unchanged. A terminated session returns its state with nothing changed, and a missing
     * connection returns an error response without changing the state.
     */
    override fun stopRecording(): ToolResponse {
        lock.withLock {
            if (state.status != SessionStatus.RECORDING && state.status != SessionStatus.DUMPING_HEAP) {
                return state
            }
            if (!isTerminated) {
                if (connection == null) {
                    return ToolResponse.newCheckStatus(SessionStatus.ERROR, "Cannot stop recording. Recording has not started yet.")
                }
                setState(ToolResponse.newCheckStatus(SessionStatus.STOP_PENDING, "Stopped recording. Expecting data snapshot."))
                stopLatch.countDown()
            }
        }
        return state
    }

    /**
     * Both latches are released after disconnecting, so threads blocked in waitForFinishAndSave
     * wake up and find the session terminated.
     */
    override fun close() {
        super.close()
        disconnectAgent()
        stopLatch.countDown()
        saveLatch.countDown()
    }

    /**
     * Safe to call repeatedly: an exception while closing is only logged, and the field is cleared
     * in every case.
     */
    private fun disconnectAgent() {
        synchronized(stopLock) {
            try {
                connection?.close()
            } catch (e: Exception) {
                ZendeNoMcpServer.logError(e)
            }
            connection = null
        }
    }

    /**
     * Without a snapshot file it first asks the subclass's saveSnapshot to produce one.
     */
    override fun ensureSnapshot() {
        if (!snapshotFile.isFile) {
            saveSnapshot()
        }
        // Until the recording is saved, there is nothing to load.
        if (!snapshotFile.isFile) {
            throw ToolException("The snapshot is not ready (status '${state.status}'). ${state.explanationForUser} Call check_status until it reports '${SessionStatus.DATA_READY}'.")
        }
        super.ensureSnapshot()
    }

    /**
     * An existing file is loaded at once. Otherwise the call waits for the stop and the save, and
     * the agent is disconnected in finally even when waiting or loading throws.
     */
    override fun loadSnapshot() {
        if (snapshotFile.isFile) {
            super.loadSnapshot()
            return
        }
        try {
            waitForFinish()
            super.loadSnapshot()
        } finally {
            disconnectAgent()
        }
    }

    protected abstract fun saveSnapshot()

    /**
     * Waits in the background for the end of the recording and its save, then loads the saved
     * snapshot.
     */
    override fun scheduleLoad() {
        // The thread name carries the session id. The agent is disconnected even when the wait
        // throws, and loading starts only when a file exists and the session is still open.
        ThreadPools.startDaemon("mcp-recording-$sessionId") {
            runGuarded("The recording failed") {
                try {
                    waitForFinish()
                } finally {
                    disconnectAgent()
                }
                if (snapshotFile.isFile && !isTerminated) {
                    startLoading()
                }
            }
        }
    }

    /**
     * By default the wait has no time limit.
     */
    protected open fun waitForFinish() = waitForFinishAndSave()

    /**
     * Waits up to [timeout] for the end of the recording. Returns whether it ended in time.
     */
    protected fun awaitStop(timeout: Long, unit: TimeUnit): Boolean = stopLatch.await(timeout, unit)

    /**
     * Waits until the recording ends, then has the agent save the session snapshot. With a positive
     * [timeoutSeconds], counted from the recording start, the recording is stopped when the time runs
     * out; otherwise the wait has no limit.
     */
    protected fun waitForFinishAndSave(timeoutSeconds: Long = 0L) {
        if (timeoutSeconds > 0) {
            // Example: with a 60 second timeout and a start 45 seconds ago, 15 seconds remain.
            // Once the time has passed, the result is clamped to 0, so the await returns false at
            // once and the recording is stopped.
            val remaining = maxOf(TimeUnit.SECONDS.toNanos(timeoutSeconds) - (System.nanoTime() - startNanos), 0L)

            // Whether or not the wait ended in time, execution goes on to the save below.
            if (!awaitStop(remaining, TimeUnit.NANOSECONDS)) {
                stopRecording()
            }
        } else {
            stopLatch.await()
        }
        // The connection is taken under the lock, together with the switch to STOP_PENDING, so the
        // save works with the connection that existed at the stop even if the field is cleared
        // later.
        val current: AgentConnection?
        lock.withLock {
            if (!isTerminated) {
                setState(ToolResponse.newCheckStatus(SessionStatus.STOP_PENDING, "Stopped recording. Expecting data snapshot."))
            }
            current = connection
        }
        val agent = current
        val errorMessage = "An error occurred while saving the snapshot"
        runGuarded(errorMessage) {

            // With a terminated session or a lost connection nothing is saved; only an open
            // session moves to ERROR.
            if (isTerminated || agent == null || !agent.isConnected) {
                if (!isTerminated) {
                    setState(ToolResponse.newPrepareProfiling(SessionStatus.ERROR, errorMessage))
                }
                return@runGuarded
            }
            // Stop triggers run before the contents are built, so the thread dumps and MBean
            // snapshots they take are part of the saved snapshot.
            runTriggers(stopTriggers)
            // When no data-ready report has arrived through the listener, the recording state is
            // queried synchronously instead.
            if (!dataReady) {
                val response = agent.dataProvider.executeSync(RequestType.RECORDING_STATE, null, RecordingStateResponse::class.java)
                if (response?.isDataReady == true) {
                    dataReady = true
                }
                if (response?.hasPartialData == true) {
                    partial = true
                }
            }
            // Complexity recording was switched on only when methods are configured, so only then
            // is it switched off before saving.
            if (config?.advanced?.complexityMethods != null) {
                agent.dataProvider.execute(RequestType.COMPLEXITY_SETTINGS, ComplexitySettings(false))
            }

            val probeConfig = probeConfig!!

            // Contents come from the snapshot settings, plus every MBean snapshot taken and the
            // thread dumps, with duplicates removed and sorted.
            val contents = SnapshotContents.create(probeConfig.snapshotSettings, agent.dataProvider)
            contents.mbeanSnapshots.addAll(mbeanSnapshotTaker.getSnapshots())
            if (threadDumps.isNotEmpty()) {
                contents.setThreadDumps(threadDumps.distinct().sorted())
            }
            // Flipped only by the success callback. The save call returns before the callbacks
            // run, which is why saveLatch is awaited below.
            var saved = false
            agent.dataProvider.requestSnapshotSave(
                snapshotFile,
                contents,
                dataReady || partial,
                true,
                {
                    saved = true
                    saveLatch.countDown()
                },
                { event ->
                    ZendeNoMcpServer.logInfo("error saving snapshot $event")
                    setState(ToolResponse.newPrepareProfiling(SessionStatus.ERROR, SAVE_ERROR_MESSAGE))
                    saveLatch.countDown()
                },
                { },
            )
            // After at most an hour the agent is disconnected. LOADING is set only when the
            // success callback ran and the file exists; otherwise an open session goes to ERROR.
            saveLatch.await(1, TimeUnit.HOURS)
            disconnectAgent()
            if (saved && snapshotFile.isFile) {
                setState(ToolResponse.newCheckStatus(SessionStatus.LOADING, "Loading snapshot"))
            } else if (!isTerminated) {
                setState(ToolResponse.newPrepareProfiling(SessionStatus.ERROR, errorMessage))
            }
        }
    }

    /**
     * Connects without attach-time options, so startRecording then applies the configuration
     * through individual agent calls.
     */
    protected fun connectAndRecord(message: ProtocolMessage) {
        connect(message)
        startRecording()
    }

    /**
     * Establishes the agent connection and retains it until [close]. A session that has already
     * terminated closes the new connection right away.
     */
    protected fun connect(message: ProtocolMessage, withRecordingConfig: Boolean = false) {
        // With withRecordingConfig the initial recordings travel in the attach options;
        // startRecording's configuredAtAttach flag then skips the agent calls that these options
        // cover.
        recorder.setAttachOptions(if (withRecordingConfig) buildAttachOptions() else AttachOptions())
        // The listener tracks state reports: it keeps the latest enabled async tracking status and
        // sets partial and dataReady. A data-ready report releases stopLatch, so the save can
        // begin without stopRecording, and a fatal event releases both latches.
        val agent = AgentConnection(
            message,
            10,
            { event ->
                val response = event.response
                if (response is RecordingStateResponse) {
                    if (response.asyncTracking.isEnabled) {
                        lastStatus = response.asyncTracking
                    }
                    if (response.hasPartialData) {
                        partial = true
                    }
                    if (response.isDataReady) {
                        dataReady = true
                        stopLatch.countDown()
                    }
                } else if (response is AckResponse) {
                    // An acknowledgement carries no recording state, so the partial-data flag of an
                    // earlier state report stays set for the save.
                } else if (event.kind.isFatal) {
                    stopLatch.countDown()
                    saveLatch.countDown()
                }
            },
            true,
            eventListener,
        )
        // A session terminated before the connection is stored closes the new connection here
        // instead of keeping it.
        lock.withLock {
            if (isTerminated) {
                agent.close()
                return
            }
            connection = agent
        }
        val recordingConfig = config
        if (recordingConfig != null) {
            val advanced = recordingConfig.advanced
            if (advanced != null) {
                // Inline async types are sent only when the list is not empty; without probe
                // settings both tracking flags default to false.
                val set = advanced.inlineAsyncTypes
                if (set != null && set.isNotEmpty()) {
                    val probeSettings = probeConfig
                    agent.dataProvider.execute(RequestType.INLINE_ASYNC, InlineAsyncSettings(set, probeSettings?.isInlineAsyncTracking ?: false, probeSettings?.isInlineAsyncRecording ?: false))
                }
            }
        }
    }

    /**
     * Maps the start filter onto the attach option fields. Thresholds are set only with a
     * monitoring block, and each probe entry gets the same visibility and method filter that
     * attachProbe would get.
     */
    private fun buildAttachOptions(): AttachOptions {
        val filter = RecordingStartFilter(config)
        val options = AttachOptions()
        options.isSplittable = filter.cpuAtStart
        options.isExpandable = filter.allocationsAtStart
        options.isCollapsed = filter.monitorsAtStart
        options.hasDetail = filter.complexityAtStart
        val monitoring = config?.monitoring
        if (monitoring != null) {
            options.blockingThreshold = monitoring.blockingThresholdMicros
            options.waitingThreshold = monitoring.waitingThresholdMicros
        }
        val entries = ArrayList<AttachOptions.ProbeEntry>()
        for (subsystem in filter.probesAtStart) {
            val probeClass = subsystem.label!!
            entries.add(AttachOptions.ProbeEntry(probeClass, isVisibleCategory(subsystem), getMethodFilter(subsystem)))
        }
        options.entries = entries
        return options
    }

    /**
     * Called from startRecording after startNanos is set and a connection exists, but before any
     * configuration is applied; it does nothing by default.
     */
    protected open fun onRecordingStarted() {
    }

    /**
     * Starts the recording clock, applies the recording configuration to the attached JVM unless
     * [configuredAtAttach] is set, runs the start triggers and reports the recording state.
     * Terminated sessions return right away.
     */
    protected fun startRecording(configuredAtAttach: Boolean = false, startTime: Long = System.nanoTime()) {
        // startNanos is set even when there is no connection yet, and then nothing else happens.
        // Configuration is applied in this order: allocations, CPU, probes, monitors (only with a
        // monitoring block) and complexity. Unregistered custom probes are logged and attached
        // anyway.
        if (isTerminated) {
            return
        }
        startNanos = startTime
        val agent = connection ?: return
        onRecordingStarted()
        val filter = RecordingStartFilter(config)
        if (!configuredAtAttach) {
            if (filter.allocationsAtStart) {
                agent.recordAllocations(true)
            }
            if (filter.cpuAtStart) {
                agent.recordCpuData(true)
            }
            for (subsystem in filter.probesAtStart) {
                val probeClass = subsystem.label!!
                if (subsystem.isCustom && probeClass !in agent.dataProvider.registeredProbes.keys) {
                    ZendeNoMcpServer.logInfo("custom probe $probeClass is not registered in the attached JVM")
                }
                agent.attachProbe(true, probeClass, isVisibleCategory(subsystem), getMethodFilter(subsystem))
            }
            val monitoring = config?.monitoring
            if (monitoring != null) {
                if (filter.monitorsAtStart) {
                    agent.dataProvider.execute(RequestType.MONITOR_SETTINGS, MonitorSettings(true, monitoring.blockingThresholdMicros, monitoring.waitingThresholdMicros))
                }
            }

            if (filter.complexityAtStart) {
                agent.dataProvider.execute(RequestType.COMPLEXITY_SETTINGS, ComplexitySettings(true))
            }
        }

        // Start triggers run after the configuration, and RECORDING is set last, so
        // runAttachedAction is refused until both are done.
        runTriggers(startTriggers)
        lock.withLock {
            if (!isTerminated) {
                setState(ToolResponse.newCheckStatus(SessionStatus.RECORDING, startMessage))
            }
        }
    }

    /**
     * Hands this session's recorder to the agent connection.
     */
    protected val eventListener: RecorderProvider = RecorderProvider { recorder }

    companion object LiveSessionLookup {

        private const val SAVE_ERROR_MESSAGE = "An error occurred while saving the snapshot"

        /**
         * Accepts only a session of this type that is still open; the check also smart-casts the
         * session for the return.
         */
        fun requireLiveSession(toolName: String, session: SnapshotSession?): RecordingSession {
            if (session !is RecordingSession || session.isTerminated) {
                throw ToolException("$toolName requires a live session - use attach or prepare_profiling first")
            }
            return session
        }
    }
}
