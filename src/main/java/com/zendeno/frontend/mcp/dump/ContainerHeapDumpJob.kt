package com.zendeno.frontend.mcp.dump

import com.zendeno.attach.AgentProcess
import com.zendeno.frontend.mcp.support.ContainerAttachException
import com.zendeno.frontend.mcp.support.ContainerAttacher
import com.zendeno.frontend.mcp.support.RecordingSession
import com.zendeno.frontend.mcp.support.SessionStatus
import com.zendeno.frontend.mcp.support.ToolResponse
import kotlin.concurrent.withLock

/**
 * Attaches to a JVM inside a Docker container, given by the container's name or id
 * and optionally by the process id of the JVM.
 */
class ContainerHeapDumpJob(id: Int, containerNameOrId: String, pid: Long?) :
    RecordingSession(id, ContainerAttacher.AttachErrors.attachingStatus, true) {

    private val containerName: String = containerNameOrId
    private var jvmAttach: ContainerAttacher? = null
    private var dumpTarget: AgentProcess? = null

    init {
        // Set after the superclass is constructed so start and update see the requested pid, which
        // may be null.
        processId = pid
    }

    override fun start() {
        try {
            // If this throws, super.start() is skipped, jvmAttach stays null and the response
            // holds the error.
            jvmAttach = ContainerAttacher(containerName)
            super.start()
        } catch (e: ContainerAttachException) {
            setState(ToolResponse.ToolResponseFactory.newPrepareProfiling(
                SessionStatus.ERROR,
                e.userMessage
            ))
        }
    }

    override fun update() {
        // Nothing runs, not even super.update, when start failed to create the attacher.
        val attacher = jvmAttach ?: return
        try {
            val jvm = attacher.findJvm(processId)
            dumpTarget = jvm
            if (jvm == null) {
                // Written under the lock because the response is shared with readers of the
                // current state.
                lock.withLock { setState(ContainerAttacher.AttachErrors.noJvmFound(containerName, processId)) }
            } else if (!state.status.closed) {
                attacher.attach(jvm, sessionName)
            }
        } catch (e: Exception) {
            lock.withLock { setState(ContainerAttacher.AttachErrors.attachFailed(e)) }
        }
        // Checked again because the response may have been replaced above.
        if (!state.status.closed) {
            // Delegate only while the session has not been closed
            super.update()
        }
    }

    /** The dump is taken inside the container and copied to the snapshot file, which the base then loads. */
    override fun writeHeapDump() {
        runGuarded("An error occurred dumping the heap of the JVM in container '$containerName'") {
            (dumpTarget ?: throw IllegalStateException()).dumpHeap(snapshotFile!!.absolutePath, false)
        }
        super.writeHeapDump()
    }

    override fun stopRecording(): ToolResponse = state
}
