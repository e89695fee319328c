package com.zendeno.frontend.mcp.config

import com.zendeno.core.comm.RequestType
import com.zendeno.core.remote.connection.ProtocolException
import com.zendeno.core.remote.connection.attach.ProtocolMessage
import com.zendeno.core.remote.request.SessionStateUpdate
import com.zendeno.core.remote.response.UpdateResponse
import com.zendeno.attach.AgentPaths
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.StatusLevel
import com.zendeno.frontend.mcp.support.ToolResponse
import tools.jackson.core.JsonGenerator
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock

/**
 * A profiling session that waits for a JVM started with a previously supplied -agentpath VM option
 * and connects to it once the agent has written the startup marker file into the session directory.
 */
class PreparedSession(
    sessionId: Int, private val delaySeconds: Long, private val recordingSeconds: Long,
    config: RecordingConfig? = null
) : RecordingSession(
    sessionId, null, ToolResponse.ToolResponseFactory.newCheckStatus(
        StatusLevel.PREPARED, "The profiling session has been prepared and is waiting for a process " +
                "started with the previously supplied -agentpath VM option."
    ),
    config
) {
    /**
     * The agent writes this file into the session directory once the profiled JVM has started;
     * waitForFinish polls for it.
     */
    val markerFile = directory.resolve(STARTED_MARKER_FILE)

    /** The agent's connection port and protocol check, as read from the startup marker. */
    var port: Int? = null
    var protocolVersionMatch: Boolean? = null

    /** The VM parameter that starts the profiled JVM with the agent for this session, plus the probe discovery property. */
    val vmParameter: String
        get() = "-javaagent:${AgentPaths.getAgentJar().absolutePath}=${directory.absolutePath}" + (if (probeDiscoveryParameter.isEmpty()) "" else " $probeDiscoveryParameter")

    /**
     * The cancel marker is written before super.close(). An IOException is only logged, so
     * super.close() always runs.
     */
    override fun close() {
        try {
            // Signal the cancellation to the agent with a marker file
            if (directory.isDirectory) {
                directory.resolve(CANCELLED_MARKER_FILE).createNewFile()
            }
        } catch (e: IOException) {
            ZendeNoMcpServer.logError(e)
        }
        super.close()
    }

    override fun saveSnapshot() {
    }

    override fun waitForFinish() {
        try {
            // Wait until either the agent creates the marker file or the session ends
            while (!isTerminated && !markerFile.isFile) {
                Thread.sleep(100L)
            }
            // readStartupMarker returns false only when the agent reported a failed
            // initialization. A malformed marker throws instead.
            if (!isTerminated && readStartupMarker()) {
                // readStartupMarker set port just before this call, so the non-null assertion
                // holds.
                connect(ProtocolMessage.create(sessionName, port!!), delaySeconds <= 0)
                // This is the start of the delay countdown. Without a delay, it is also the
                // recording start time.
                val connectionTime = System.nanoTime()
                if (delaySeconds > 0L) {
                    updateSessionState(recording = false, markerline = true)
                }
                // When delaySeconds <= 0, awaitConnection returns true on its first pass because
                // the remaining delay is already <= 0.
                if (!isTerminated && awaitConnection(connectionTime)) {
                    startRecording(
                        delaySeconds <= 0L,
                        if (delaySeconds <= 0L) connectionTime else System.nanoTime()
                    )
                    updateSessionState(recording = true, markerline = false)
                    waitForFinishAndSave(recordingSeconds)
                }
            }
        } catch (e: Exception) {
            // Nothing is logged for cancelled sessions or protocol failures, but the error state
            // is still set in every case.
            if (!isSessionCancelled && e !is ProtocolException) {
                ZendeNoMcpServer.logError(e)
            }
            setState(
                ToolResponse.ToolResponseFactory.newPrepareProfiling(
                    StatusLevel.ERROR,
                    "An error occurred while connecting to the prepared JVM"
                )
            )
        } finally {
            // This runs after success, failure and cancellation alike.
            progressMessage = null
            lastAccess = System.nanoTime()
        }
    }

    override fun onRecordingStarted() {
        updateSessionState(recording = true, markerline = false)
    }

    /**
     * Sends the session state to the connected agent.
     */
    private fun updateSessionState(recording: Boolean, markerline: Boolean) {
        // Once the session has terminated, and while there is no connection, this is a no-op.
        if (isTerminated) {
            return
        }
        connection?.let {
            if (it.rpcClient().executeSync(
                    RequestType.UPDATE_SESSION_STATE,
                    SessionStateUpdate(recording, markerline),
                    UpdateResponse::class.java
                ) == null
            ) {
                // A null response counts as a failure. The exception reaches waitForFinish, which
                // sets the error state.
                throw IOException("Could not update prepared session state")
            }
        }
    }

    /**
     * Example marker "4711;123456;8849;true" gives process id 4711, port 8849 and
     * protocolVersionMatch true. The startup time must be positive but is not stored.
     */
    private fun readStartupMarker(): Boolean {
        // The marker file holds four values separated by semicolons: process id, startup time, port and a flag
        val parts = markerFile.readText().trim().split(';')
        if (parts.size != 4) {
            throw IOException("Invalid JVM startup marker")
        }
        val pid = parts[0].toLongOrNull()
        // A process id of 0 means the agent failed, whatever the other fields hold. It is checked
        // before they are validated. A non-numeric id gives null, not 0.
        if (pid == 0L) {
            // The agent failed to initialize
            setState(
                ToolResponse.ToolResponseFactory.newPrepareProfiling(
                    StatusLevel.ERROR,
                    "The profiling agent failed to initialize. Check the JVM's error output for details."
                )
            )
            return false
        }
        val startupTime = parts[1].toLongOrNull()?.takeIf { it > 0L }
        val agentPort = parts[2].toIntOrNull()?.takeIf { it in 1..65535 }
        // Only the exact strings "true" and "false" are accepted.
        val protocolVersionMatch = parts[3].toBooleanStrictOrNull()
        if (pid == null || pid < 0L || startupTime == null || agentPort == null
            || protocolVersionMatch == null
        ) {
            throw IOException("Invalid JVM startup marker")
        }
        // Fields are assigned only after every check passes, so a malformed marker leaves them
        // unchanged.
        this.processId = pid
        this.port = agentPort
        this.protocolVersionMatch = protocolVersionMatch
        return true
    }

    private fun awaitConnection(connectionTime: Long): Boolean {
        while (!isTerminated) {
            // A negative delay counts as 0. Example: with delaySeconds 10 and 3.4 s elapsed, 6.6 s
            // remain.
            val delayRemaining = TimeUnit.SECONDS.toNanos(delaySeconds.coerceAtLeast(0L)) -
                    (System.nanoTime() - connectionTime)
            if (delayRemaining <= 0L) {
                return true
            }
            lock.withLock {
                // Checked again under the lock, so a countdown message never replaces the state of
                // a terminated session.
                if (isTerminated) {
                    return false
                }
                // The +1 rounds up, so 6.6 s shows as 7 and the message never reads 0 seconds.
                val seconds = TimeUnit.NANOSECONDS.toSeconds(delayRemaining) + 1L
                setState(
                    ToolResponse.ToolResponseFactory.newCheckStatus(
                        StatusLevel.STARTED,
                        "Connected to the JVM. Recording is delayed for another $seconds seconds."
                    )
                )
            }
            // The wait is capped at 1 s so the countdown message refreshes every second. A true
            // result means the session was stopped before the delay ran out.
            if (awaitStop(
                    delayRemaining.coerceAtMost(TimeUnit.SECONDS.toNanos(1L)),
                    TimeUnit.NANOSECONDS
                )
            ) {
                if (!isTerminated) {
                    setState(
                        ToolResponse.ToolResponseFactory.newPrepareProfiling(
                            StatusLevel.ERROR,
                            "The JVM terminated before recording started."
                        )
                    )
                }
                return false
            }
        }
        return false
    }

    override val startMessage: String get() {
        // A non-positive recordingSeconds means the recording has no time limit.
        if (recordingSeconds <= 0L) {
            return super.startMessage
        }
        // This rounds up to whole seconds and never goes below 0. Example: 60 s limit and 12.3 s
        // elapsed leave 47.7 s, shown as 48.
        val remaining = (TimeUnit.SECONDS.toNanos(recordingSeconds) -
                (System.nanoTime() - startNanos)).coerceAtLeast(0L)
        return "Recording has been started and will continue for " +
                ("${TimeUnit.NANOSECONDS.toSeconds(remaining) + if (remaining % TimeUnit.SECONDS.toNanos(1L) > 0L) 1 else 0} seconds, until the " +
                        "JVM terminates, or until stopped with the check_status tool.")
    }

    override fun writeStatus(detailed: Boolean, writeSettings: (JsonGenerator) -> Unit): String {
        // tryLock keeps status requests from blocking. If the lock is held, the refresh is skipped
        // and the last message is returned.
        if (lock.tryLock()) {
            try {
                if (state.status == StatusLevel.RECORDING && recordingSeconds > 0L) {
                    // Refresh the remaining recording time in the status message
                    setState(ToolResponse.ToolResponseFactory.newCheckStatus(StatusLevel.RECORDING, startMessage))
                }
            } finally {
                lock.unlock()
            }
        }
        return super.writeStatus(detailed, writeSettings)
    }

    companion object {
        /**
         * Name of the marker file in the session directory that is created once the profiled JVM has started.
         */
        const val STARTED_MARKER_FILE = "jvm_started"

        /**
         * Name of the marker file in the session directory that signals a cancelled session.
         */
        private const val CANCELLED_MARKER_FILE = "jvm_cancelled"
    }
}
