package com.zendeno.frontend.mcp.config

import com.sun.tools.attach.VirtualMachine
import com.zendeno.core.remote.connection.attach.ProtocolMessage
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.AttachTarget
import com.zendeno.frontend.mcp.support.SessionStatus
import com.zendeno.frontend.mcp.support.ToolResponse

/**
 * A live session of a local JVM, found by its PID: attaches through the Attach API, connects to
 * the JVM's management agent, records until the stop and saves the session snapshot.
 */
class StartRecording(sessionId: Int, pid: Long, config: RecordingConfig?) : RecordingSession(
    sessionId,
    pid,
    ToolResponse.newCheckStatus(SessionStatus.ATTACHING, "The profiler is currently attaching to the JVM."),
    config,
) {
    /** The snapshot is saved when the recording stops. */
    override fun saveSnapshot() {
    }

    override fun waitForFinish() {
        val pid = processId ?: return
        val jvm = AttachTarget.findJvmByPid(pid)
        if (jvm == null) {
            setState(AttachTarget.attachFailure(pid))
            return
        }
        val blocker = AttachTarget.describeBlocker(jvm)
        if (blocker != null) {
            setState(ToolResponse.newPrepareProfiling(SessionStatus.ERROR, "Cannot attach to PID $pid: $blocker"))
            return
        }
        val address = try {
            val vm = VirtualMachine.attach(pid.toString())
            try {
                vm.startLocalManagementAgent()
            } finally {
                vm.detach()
            }
        } catch (e: Exception) {
            ZendeNoMcpServer.logError(e)
            setState(AttachTarget.attachFailure(pid))
            return
        }
        connectAndRecord(ProtocolMessage.forAddress(sessionName, address))
        waitForFinishAndSave()
    }
}
