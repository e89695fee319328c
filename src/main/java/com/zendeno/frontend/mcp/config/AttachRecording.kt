package com.zendeno.frontend.mcp.config

import com.zendeno.core.remote.connection.attach.ProtocolMessage
import com.zendeno.frontend.mcp.support.AttachTarget
import com.zendeno.frontend.mcp.support.ContainerAttachException
import com.zendeno.frontend.mcp.support.ContainerAttacher
import com.zendeno.frontend.mcp.support.SessionStatus
import com.zendeno.frontend.mcp.support.ToolResponse

/**
 * A live session of a JVM in a Docker container (by its container PID, or the topmost JVM): attaches
 * through the container, connects to the JVM's management agent, records until the stop and saves
 * the session snapshot.
 */
class AttachRecording(
    sessionId: Int,
    private val container: String,
    private val containerPid: Long?,
    config: RecordingConfig?,
) : RecordingSession(sessionId, null, ContainerAttacher.attachingStatus, config) {

    /** The snapshot is saved when the recording stops. */
    override fun saveSnapshot() {
    }

    override fun waitForFinish() {
        val address = try {
            val attacher = ContainerAttacher(container)
            val jvm = attacher.findJvm(containerPid)
            if (jvm == null) {
                setState(ContainerAttacher.noJvmFound(container, containerPid))
                return
            }
            val blocker = AttachTarget.describeBlocker(jvm)
            if (blocker != null) {
                setState(ToolResponse.newPrepareProfiling(SessionStatus.ERROR, "Cannot attach to PID ${jvm.pid()} in container '$container': $blocker"))
                return
            }
            processId = jvm.pid().toLong()
            // The options carry the discovery setting of injected probes.
            attacher.attach(jvm, probeDiscoveryParameter).connectorAddress()
        } catch (e: ContainerAttachException) {
            setState(ToolResponse.newPrepareProfiling(SessionStatus.ERROR, e.userMessage))
            return
        } catch (e: Exception) {
            setState(ContainerAttacher.attachFailed(e))
            return
        }
        connectAndRecord(ProtocolMessage.forAddress(sessionName, address))
        waitForFinishAndSave()
    }
}
