/*
 * Publishes the prepare_profiling MCP tool: the schema built in toolSpecification declares the
 * recording config and two optional integer arguments, and handlePrepare reads the same keys from
 * each call. The handler parses the config, creates a PreparedSession through
 * ZendeNoMcpServer.startSession and answers with the session status plus the VM parameter that the
 * JVM must be started with.
 */
package com.zendeno.frontend.mcp.config

import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.getLongArg
import com.zendeno.frontend.mcp.support.integerSchema
import com.zendeno.frontend.mcp.support.objectSchema
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.spec.McpSchema

/**
 * The prepare_profiling tool: returns the VM parameter for a JVM that is started later and a
 * prepared session that waits for that JVM, records it and loads the saved snapshot.
 */
class PrepareProfiling {
    fun toolSpecification(): McpServerFeatures.SyncToolSpecification {
        // The argument names come from the companion constants, so the schema and handlePrepare
        // stay in step when a key is renamed.
        val tool = McpSchema.Tool.builder(TOOL_NAME, objectSchema(mapOf(
                "recordingConfig" to RecordingConfig.getSchema(),
                START_DELAY_KEY to integerSchema("Optional delay in seconds between the JVM start and the recording start. Default 0."),
                MAXIMUM_DURATION_KEY to integerSchema("Optional maximum recording duration in seconds, counted from the recording start; the recording is then stopped, saved and loaded. Default: until the JVM terminates or check_status is called with stopRecording."),
            )))
            .description("Prepare profiling of a JVM that is started later: returns the VM parameter to add to the JVM's " +
                    "command line. When the JVM starts with it, the session connects, records (after the optional start delay, " +
                    "up to the optional maximum duration) and loads the recording when the JVM exits or check_status is called " +
                    "with 'stopRecording: true'. Call check_status to follow the session.")
            .build()
        return ZendeNoMcpServer.createToolSpec(tool, ::handlePrepare)
    }

    companion object {
        const val TOOL_NAME = "prepare_profiling"
        const val START_DELAY_KEY = "startDelay"
        const val MAXIMUM_DURATION_KEY = "maximumDuration"

        private fun handlePrepare(exchange: McpSyncServerExchange, request: McpSchema.CallToolRequest): String {
            val recordingConfig = RecordingConfig.parse(request)
            // A missing startDelay becomes 0, the default that the schema text states.
            val delay = request.getLongArg(START_DELAY_KEY) ?: 0L
            // A missing maximumDuration is also passed as 0, which the tool description presents
            // as recording until the JVM exits or the stop.
            val maximumDuration = request.getLongArg(MAXIMUM_DURATION_KEY) ?: 0L
            val session = ZendeNoMcpServer.startSession { PreparedSession(it, delay, maximumDuration, recordingConfig) }
            // The lambda adds vmParameter to the status JSON; the client puts it on the JVM's
            // command line.
            return session.writeStatus(false) { json -> json.writeStringProperty("vmParameter", session.vmParameter) }
        }
    }
}
