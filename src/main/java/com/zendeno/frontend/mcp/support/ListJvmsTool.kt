package com.zendeno.frontend.mcp.support

import com.zendeno.attach.AgentProcess
import com.zendeno.attach.ProcessQuery
import com.zendeno.attach.errors.AttachException
import com.zendeno.cli.Cli
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.spec.McpSchema
import java.io.StringWriter
import tools.jackson.core.JsonGenerator

/**
 * MCP tool that lists locally running JVMs or JVMs inside a Docker container.
 *
 * Behavior:
 * - JVMs for which [AttachTarget.describeBlocker] reports a blocker are
 *   annotated `heapDumpOnly: true`.
 * - All JVMs are listed with their PID and description.
 * - Inside a container, the PIDs are container-namespace PIDs (NSpid).
 * - A `suggestedNextTools` hint points at `attach` when at least one JVM
 *   has no blocker, else `create_heap_dump`.
 */
class ListJvmsTool {

    companion object {
        const val TOOL_NAME = "list_jvms"
    }

    /**
     * The only argument is an optional container name or ID, and leaving it out lists local JVMs.
     */
    fun toolSpecification(): McpServerFeatures.SyncToolSpecification {
        val tool = McpSchema.Tool.builder(
            TOOL_NAME,
            objectSchema(
                mapOf(
                    "containerNameOrId" to stringSchema(
                        "Optionally specify the name or ID of a Docker container."
                    )
                )
            )
        )
            .description(
                "List locally running JVMs or JVMs running in a Docker container with their command line and PID. " +
                        "Use the information to call attach or create_heap_dump."
            )
            .build()

        return ZendeNoMcpServer.createToolSpec(tool) { exchange, request ->
            handleCall(exchange, request)
        }
    }

    /** Lists JVMs from a Docker container using container-namespace PIDs (NSpid). */
    private fun describeContainer(containerName: String): String {
        val jvms = try {
            ContainerAttacher(containerName).listJvms()
        } catch (e: ContainerAttachException) {
            // Both kinds of attach failure become a ToolException that carries the user-facing
            // message.
            throw ToolException(e.userMessage)
        } catch (e: AttachException) {
            throw ToolException(e.userMessage())
        }
        val writer = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(writer).use { gen ->
            gen.writeStartObject()
            gen.writeStringProperty("description",
                "JVMs running in the container '$containerName' with their container PIDs (NSpid)")
            writeJvms(gen, jvms)
            gen.writeEndObject()
        }
        return writer.toString()
    }

    /** Enumerates local JVMs via `Cli.list` and returns them as JSON. */
    private fun describeLocalJvms(): String {
        val writer = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(writer).use { gen ->
            gen.writeStartObject()
            gen.writeStringProperty("description", "Locally running JVMs")
            // Only AgentProcess results are kept, and any other process entries are dropped.
            val jvms = Cli.list(ProcessQuery.Scope.LOCAL).filterIsInstance<AgentProcess>()
            writeJvms(gen, jvms)
            gen.writeEndObject()
        }
        return writer.toString()
    }

    /** Writes the shared `jvms` array values plus the `suggestedNextTools` hint. */
    private fun writeJvms(gen: JsonGenerator, jvms: List<AgentProcess>) {
        gen.writeArrayPropertyStart("jvms")
        jvms.forEach { jvm ->
            gen.writeStartObject()
            gen.writeNumberProperty("pid", jvm.pid())
            gen.writeStringProperty("description", jvm.description())
            // A JVM with a blocker is still listed. It is only flagged as usable for heap dumps.
            if (AttachTarget.describeBlocker(jvm) != null) {
                gen.writeBooleanProperty("heapDumpOnly", true)
            }
            gen.writeEndObject()
        }
        gen.writeEndArray()

        // Routing hint: `attach` when at least one JVM has no blocker,
        // otherwise `create_heap_dump`.
        if (jvms.isNotEmpty()) {
            // describeBlocker is called a second time per JVM here, so the hint depends on its
            // returning the same answer as in the loop above.
            val anyAttachable = jvms.any { AttachTarget.describeBlocker(it) == null }
            gen.writeStringProperty(
                "suggestedNextTools",
                if (anyAttachable) "attach" else "create_heap_dump"
            )
        }
    }

    private fun handleCall(
        @Suppress("UNUSED_PARAMETER") exchange: McpSyncServerExchange,
        request: McpSchema.CallToolRequest,
    ): String {
        val containerName = request.getStringArg("containerNameOrId")
        // An empty string is treated like a missing argument and lists local JVMs.
        return if (containerName.isNullOrEmpty()) describeLocalJvms() else describeContainer(containerName)
    }
}
