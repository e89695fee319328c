/*
 * Exposes an MCP tool that starts a recording session on a JVM chosen by PID or by container. The
 * input schema combines AttachTarget's target parameters with a recordingConfig object. On each
 * call, handleAttach parses the recording config, lets AttachTarget.resolveTarget build the
 * session through one of two factory functions, and returns that session's status text.
 */
package com.zendeno.frontend.mcp.config

import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.AttachTarget
import com.zendeno.frontend.mcp.support.objectSchema
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.spec.McpSchema

internal class AttachTool {
    fun toolSpecification(): McpServerFeatures.SyncToolSpecification {
        // Map plus keeps the right-hand entry, so a "recordingConfig" key in
        // AttachTarget.parameterSchema would be replaced by the RecordingConfig schema.
        val tool = McpSchema.Tool.builder(TOOL_NAME, objectSchema(AttachTarget.parameterSchema + mapOf(
                "recordingConfig" to RecordingConfig.getSchema()
            )))
            .description("Attach to a running JVM by PID or to a JVM inside a Docker container. Records performance " +
                    "data for the following subsystems: ${ZendeNoMcpServer.describeSubsystems()} until check_status is " +
                    "called with 'stopRecording: true', or allocation data when " +
                    "\"recordingConfig\": {\"recordAllocations\": true} is passed. Pass " +
                    "\"recordingConfig\": {\"recordMonitors\": true} to additionally record monitor and lock events. " +
                    "You can use list_jvms to discover JVMs.")
            .build()
        return ZendeNoMcpServer.createToolSpec(tool, ::handleAttach)
    }

    companion object {
        const val TOOL_NAME = "attach"

        /**
         * Factory for the PID case, which builds a StartRecording using the session id supplied by
         * resolveTarget.
         */
        private fun createPidTarget(recordingConfig: RecordingConfig?, sessionId: Int, pid: Long) =
            StartRecording(sessionId, pid, recordingConfig)

        /**
         * Factory for the container case, which builds an AttachRecording; the PID may be null
         * here.
         */
        private fun createContainerTarget(recordingConfig: RecordingConfig?, sessionId: Int, container: String, pid: Long?) =
            AttachRecording(sessionId, container, pid, recordingConfig)

        private fun handleAttach(exchange: McpSyncServerExchange, request: McpSchema.CallToolRequest): String {
            // Parsed once, before target resolution, so whichever factory resolveTarget calls
            // receives the same config, which may be null.
            val recordingConfig = RecordingConfig.parse(request)
            val session = AttachTarget.resolveTarget(request, { sessionId, pid ->
                createPidTarget(recordingConfig, sessionId, pid)
            }, { sessionId, container, pid ->
                createContainerTarget(recordingConfig, sessionId, container, pid)
            })
            // The status text from writeStatus(false) becomes the tool's result string.
            return session.writeStatus(false)
        }
    }
}
