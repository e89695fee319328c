/*
 * Takes a heap dump of a running JVM found by its process ID, as a recording session that starts
 * in the heap-dumping status. connect has to run before writeHeapDump, because it stores the
 * attach handle that writeHeapDump uses to write the heap to snapshotFile.
 */
package com.zendeno.frontend.mcp.dump

import com.zendeno.attach.AgentProcess
import com.zendeno.frontend.mcp.support.AttachTarget
import com.zendeno.frontend.mcp.support.RecordingSession
import com.zendeno.frontend.mcp.support.StatusLevel
import com.zendeno.frontend.mcp.support.ToolResponse

class HeapDumpJob(id: Int, pid: Long) :
    RecordingSession(id, ToolResponse.newCheckStatus(StatusLevel.DUMPING_HEAP, ""), true) {
    private var dumper: AgentProcess? = null

    init {
        processId = pid
    }

    override fun stopRecording(): ToolResponse = state

    override fun connect() {
        val message =
            "An error occurred finding PID $processId"
        runGuarded(message) {
            // If no JVM matches the PID, the attach-failure state is recorded and the block
            // returns early, so super.connect is skipped and dumper stays null.
            dumper = AttachTarget.findJvmByPid(processId!!) ?: run {
                setState(AttachTarget.attachFailure(processId))
                return@runGuarded
            }
            super.connect()
        }
    }

    override fun writeHeapDump() {
        val message =
            "An error occurred dumping to heap of PID $processId"
        runGuarded(message) {
            (dumper ?: throw IllegalStateException()).dumpHeap(snapshotFile!!.absolutePath, false)
        }
        super.writeHeapDump()
    }
}
