/*
 * Exposes an MCP tool that runs one point-in-time action against the JVM of the current recording
 * session. toolSpecification builds the input schema from Action's live types and parameters, then
 * registers handleAction through ZendeNoMcpServer.createToolSpec. On each call, handleAction gets
 * the live session, rewrites the request arguments into the shape Action.parse expects, and
 * returns the string from runAttachedAction.
 */
package com.zendeno.frontend.mcp.config

import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.objectSchema
import com.zendeno.frontend.mcp.support.requireStringArg
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.spec.McpSchema

internal class ActionTool {
    fun toolSpecification(): McpServerFeatures.SyncToolSpecification {
        // The schema offers every parameter accepted by any live action, next to the action type itself.
        val variant = Action.liveTypeSchema
        // Takes the union of allowed keys over all live actions; toSet collapses keys that several
        // actions share into one schema property.
        val allParameters = Action.liveActions.flatMap { Action.allowedKeys(it) }.toSet()
        // mapNotNull drops any allowed key that has no entry in Action.parameterSchemas, so that
        // key is not advertised in the schema.
        val tool = McpSchema.Tool.builder(ATTACHED_ACTION_TYPE, objectSchema(mapOf(ACTION_ARG to variant) +
                    allParameters.mapNotNull { name -> Action.parameterSchemas[name]?.let { name to it } },
                    required = listOf(ACTION_ARG)
            ))
            .description("Perform a point-in-time action on the connected JVM: thread and monitor dumps, heap marking " +
                    "and heap dumps, MBean snapshots, and starting or stopping subsystem recording. Requires a " +
                    "recording session started with attach or prepare_profiling. The action names and parameters are " +
                    "the same as for the actions of recordingConfig.triggers.")
            .build()
        return ZendeNoMcpServer.createToolSpec(tool, ::handleAction)
    }

    companion object {
        const val ATTACHED_ACTION_TYPE = "attached_action"
        const val ACTION_ARG = "action"

        private fun handleAction(exchange: McpSyncServerExchange, request: McpSchema.CallToolRequest): String {
            val session = RecordingSession.requireLiveSession(ATTACHED_ACTION_TYPE, ZendeNoMcpServer.currentSession)
            val actionName = request.requireStringArg(ACTION_ARG)
            // The "action" argument is removed and re-added as "type", so Action.parse gets the
            // same map shape it gets for a trigger action, with LIVE scope; scriptProbes is null
            // when the session has no recordingConfig or no advanced section.
            val action = Action.parse(
                request.arguments().mapKeys { it.key.toString() } - ACTION_ARG +
                        ("type" to actionName), Action.ExecutionScope.LIVE, "'action' '$actionName'",
                session.recordingConfig?.advanced?.scriptProbes
            )
            return session.runAttachedAction(action)
        }
    }
}
