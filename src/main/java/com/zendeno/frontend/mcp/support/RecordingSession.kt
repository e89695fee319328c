package com.zendeno.frontend.mcp.support

import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.config.CallerResolver
import com.zendeno.frontend.mcp.config.ConfigBuilder
import com.zendeno.frontend.mcp.config.RecordingConfig
import com.zendeno.frontend.mcp.config.SessionSetting
import tools.jackson.core.JsonGenerator
import java.io.File

/**
 * Session that profiles a live JVM. The recording is written to a per-session directory, either as a
 * snapshot ("data.jps") or, if [recordHeapDump] is set, as a heap dump ("heap_dump.hprof").
 */
abstract class RecordingSession(
    sessionId: Int,
    initialState: ToolResponse,
    recordHeapDump: Boolean = false,
    val recordingConfig: RecordingConfig? = null,
) : SnapshotSession(
    sessionId = sessionId,
    startRightAway = true,
    outputFile = sessionDirectory(sessionId).resolve(
        if (recordHeapDump) HEAP_DUMP_FILE_NAME
        else SNAPSHOT_FILE_NAME,
    ),
    baselineFile = null,
    initialState = initialState,
    config = recordingConfig,
) {
    @Volatile
    protected var loaded = false
    /** PID of the profiled JVM. */
    @Volatile
    var processId: Long? = null
    /**
     * Taken by writeStatus when stopping, so a state check and the matching stopRecording call run
     * as one step.
     */
    protected val lock = java.util.concurrent.locks.ReentrantLock()

    /** The session directory; deleted on [close] unless temp files are kept. */
    protected val sessionDir = sessionDirectory(sessionId)

    /** The name the session gives itself to the JVMs it attaches to. */
    val sessionName: String get() = "ZendeNo MCP session $sessionId"

    /**
     * A heap dump session does its work in the background, step by step: [start], [update],
     * [connect], then [writeHeapDump] loads the dump unless a step failed.
     */
    override fun scheduleLoad() {
        if (snapshotFile.name == HEAP_DUMP_FILE_NAME) ThreadPools.startDaemon("mcp-heap-dump-$sessionId") { runGuarded("The heap dump failed") { start() } }
    }

    protected open fun start() = update()

    protected open fun update() = connect()

    protected open fun connect() = writeHeapDump()

    protected open fun writeHeapDump() {
        if (!state.status.closed) startLoading()
    }

    /** True if the profiled process no longer exists. */
    protected fun hasProcessExited() = isProcessExited(processId)

    /**
     * Caller entries come only from [recordingConfig], which may be null.
     */
    override val additionalInfo get() = CallerResolver.collectMethodEntries(recordingConfig)

    /**
     * Null unless the config asks for session attributes and a probe configuration is present.
     */
    override val extraProperties get() = recordingConfig?.advanced?.sessionAttributes?.let {
        probeConfig?.let { SessionSetting.readSettings(it) }
    }

    /**
     * Gives one warning per probe key that is configured but whose probe this session does not
     * record.
     */
    override val extraWarnings get() = ConfigBuilder.unmatchedProbeConfigKeys(recordingConfig).map {
        "recordingConfig.advanced.probeConfig.$it refers to a probe that is not recorded in " +
                "this session - add '$it' to recordingConfig.subsystems or start it later with " +
                "attached_action startRecording or a trigger"
    }

    /**
     * The session closes before its directory is deleted, because the output file lives in that
     * directory.
     */
    override fun close() {
        super.close()
        // With the keep-temp-files option, the directory and recording stay on disk.
        if (!ZendeNoMcpServer.isKeepTempFiles) {
            sessionDir.deleteRecursively()
        }
    }

    /** Implement a Stop recording. */
    protected abstract fun stopRecording(): ToolResponse

    /** Implements check_status for a live recording. */
    override fun writeStatus(stop: Boolean, writer: (JsonGenerator) -> Unit): String {
        // Only a stop takes [lock]. A plain status read does not.
        if (stop) {
            lock.lock()
            try {
                val currentState = state
                val toolResponse = when (currentState.status) {
                    // The stop already happened, cannot happen, or another step is running, so the
                    // current state is returned unchanged. This lets a repeated stop answer the
                    // same way.
                    StatusLevel.STOP_PENDING, StatusLevel.LOADING, StatusLevel.DATA_READY, StatusLevel.DUMPING_HEAP, StatusLevel.NO_SESSION, StatusLevel.ERROR,
                    StatusLevel.FILE_NOT_FOUND -> currentState

                    StatusLevel.ATTACHING ->
                        currentState.failWithMessage("Could not stop recording. Profiling has not been started yet.")

                    StatusLevel.PREPARED ->
                        currentState.failWithMessage("Could not stop recording. The JVM has not been started yet.")

                    StatusLevel.STARTED ->
                        currentState.failWithMessage("Could not stop recording. The recording has not been started yet.")

                    // RECORDING is the only state that actually triggers a stop.
                    StatusLevel.RECORDING -> stopRecording()
                }
                // Progress is read after the stop has been decided, while [lock] is still held.
                return toolResponse.toJson(progress.pollSeconds(), progress.loadingPhase(), writer)
            } finally {
                lock.unlock()
            }
        } else {
            return writeStatusJson(writer)
        }
    }

    /** Templates an [explanationForUser] for a known, expected state. */
    private fun ToolResponse.failWithMessage(message: String) =
        ToolResponse.newCheckStatus(status, message + (if (explanationForUser.isNotBlank()) " " else "") + explanationForUser)

    /** Supports stopping a recording. */
    override fun supportsStop() = true

    companion object {
        private const val SNAPSHOT_FILE_NAME = "data.jps"
        private const val HEAP_DUMP_FILE_NAME = "heap_dump.hprof"
        protected const val RECORDING_STARTED_MESSAGE =
            "Recording has been started and will continue until the JVM terminates or until stopped with the check_status tool."

        /**
         * Creates the directory on every call and ignores whether it already exists. The
         * constructor relies on this so that the output file's parent exists before the superclass
         * receives it.
         */
        private fun sessionDirectory(sessionId: Int): File {
            val dir = ZendeNoMcpServer.tempDir.resolve(sessionId.toString())
            dir.mkdirs()
            return dir
        }

        /** Returns true if no process with the given [pid] exists; false if [pid] is null. */
        fun isProcessExited(pid: Long?): Boolean = pid?.let {
            // An empty Optional means no live process has this PID. A null PID counts as "not
            // exited".
            ProcessHandle.of(it).isEmpty
        } ?: false
    }
}
