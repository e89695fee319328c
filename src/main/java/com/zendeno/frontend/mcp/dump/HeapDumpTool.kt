package com.zendeno.frontend.mcp.dump

import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.config.RecordingSession as ProfilingSession
import com.zendeno.frontend.mcp.support.AttachTarget
import com.zendeno.frontend.mcp.support.SessionStatus
import com.zendeno.frontend.mcp.support.getLongArg
import com.zendeno.frontend.mcp.support.objectSchema
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema

/**
 * Dumps the heap of a running JVM and loads it for analysis. If allocation data is
 * recorded for the JVM, the heap dump includes per-object allocation data.
 */
class HeapDumpTool {
    fun toolSpecification(): McpServerFeatures.SyncToolSpecification {
        // The tool names written into the description must match the names the other tools are
        // registered under.
        val tool = McpSchema.Tool.builder(
            TOOL_NAME,
            objectSchema(AttachTarget.parameterSchema)
        )
            .description(
                "Dump the heap of a locally running JVM or of a JVM inside a Docker container and load it for " +
                    "analysis. If allocation data is recorded for the JVM, the heap dump includes per-object " +
                    "allocation data. A recording session delivers a single heap dump, for a later dump attach " +
                    "again. You must call " +
                    "check_status" +
                    " to check the loading progress and - after this returns '" +
                    SessionStatus.DATA_READY +
                    "' - retrieve data with the " +
                    "query" +
                    " tool. You can use " +
                    "list_jvms" +
                    " to discover JVMs."
            )
            .build()
        return ZendeNoMcpServer.createToolSpec(tool) { exchange, request ->
            // A running session that accepts the heap dump request handles it,
            // otherwise a new target is resolved from the request.
            val pid = request.getLongArg("pid")
            val existing = ZendeNoMcpServer.currentSession
            if (existing is ProfilingSession) {
                // When the request has no pid, -1 is passed.
                val session = existing.takeHeapDump(pid ?: -1L)
                // Null means the running session did not take the request, so a new target is
                // resolved below.
                if (session != null) {
                    // The existing session answers; no new attach happens.
                    return@createToolSpec existing.writeStatus(false)
                }
            }
            // Both constructors are passed, and the request decides whether a local job or a
            // container attach is built.
            val target = AttachTarget.resolveTarget(request, ::HeapDumpJob, ::ContainerHeapDumpJob)
            target.writeStatus(false)
        }
    }

    companion object {
        /**
         * Clients call the tool by this name, so renaming it breaks existing callers.
         */
        const val TOOL_NAME: String = "create_heap_dump"
    }
}
