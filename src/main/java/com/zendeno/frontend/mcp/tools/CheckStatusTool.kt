/*
 * Builds the check_status MCP tool, which reports the current profiling session's status, can ask
 * for recording to stop, and adds the session's dataset catalog and probe details.
 * toolSpecification registers handleCall with the server. handleCall reads the current session
 * once and wraps writeStatus in a callback. The session's own writeStatus receives that callback,
 * or a NO_SESSION response receives it when there is no status. writeStatus also accepts a null
 * session: it still writes the catalog, with every availability flag false, and skips the probe
 * sections.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.InlineAsyncSupport
import com.zendeno.frontend.mcp.support.ProbeEntry
import com.zendeno.frontend.mcp.support.ProfilingModeLabels
import com.zendeno.frontend.mcp.support.SessionStatus
import com.zendeno.frontend.mcp.support.SnapshotSession
import com.zendeno.frontend.mcp.support.ToolResponse.ToolResponseFactory
import com.zendeno.frontend.mcp.support.booleanSchema
import com.zendeno.frontend.mcp.support.getBooleanArg
import com.zendeno.frontend.mcp.support.objectSchema
import com.zendeno.frontend.mcp.support.writeNestedMap
import com.zendeno.frontend.mcp.support.writeStringArray
import com.zendeno.frontend.mcp.support.writeStringMap

import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.spec.McpSchema

import tools.jackson.core.JsonGenerator

class CheckStatusTool {

    fun toolSpecification(): McpServerFeatures.SyncToolSpecification {
        // The input schema declares a single optional boolean, named the same as
        // STOP_RECORDING_PARAM so handleCall reads the argument the client sent.
        val tool = McpSchema.Tool.builder(
            TOOL_NAME,
            objectSchema(
                mapOf("stopRecording" to booleanSchema("Optionally request the recording to be stopped now.")),
            )
        ).description(
            "Check the status of a profiling session and discover which subsystems were recorded. " +
                "Can be used to stop recording. When the data is ready provides information about " +
                "the recorded subsystems (e.g. cpu, jdbc, http_client)."
        ).build()

        return ZendeNoMcpServer.instance.createToolSpec(tool, ::handleCall)
    }

    private fun writeStatus(generator: JsonGenerator, session: SnapshotSession?) {
        // A null session becomes empty collections, so the isNotEmpty checks below skip each probe
        // section and the catalog flags come out false.
        val probeMetrics = session?.payloadMetrics ?: emptyMap()
        val probeEvents = session?.probeEvents ?: emptyList()
        val probeControlObjects = session?.probeControlObjects ?: emptyList()
        val probeLeaks = session?.probeLeaks ?: emptyList()

        // The dataset catalog of the session, with availability flags for the probe datasets
        val options = DatasetDocs.DatasetOptions.forSession(
            session,
            payloadMetrics = probeMetrics.isNotEmpty(),
            probeEvents = probeEvents.isNotEmpty(),
            probeControlObjects = probeControlObjects.isNotEmpty(),
            probeLeaks = probeLeaks.isNotEmpty(),
        )

        DatasetDocs.writeDatasets(generator, options)

        // Written only when the session reports a recording type; the raw type is turned into its
        // label first.
        session?.availableRecordingType?.let { type ->
            generator.writeStringProperty("methodCallRecordingType", ProfilingModeLabels.toLabel(type))
        }
        session?.analysis?.takeIf { it.isNotEmpty() }?.let { writeNestedMap(generator, "probeSettings", it) }

        // Written as an object keyed by category, each key holding that category's measurement
        // names as a string array, for example {"cat": ["m1", "m2"]}.
        if (probeMetrics.isNotEmpty()) {
            generator.writeName("probeMetrics")
            generator.writeStartObject()
            for ((category, measurements) in probeMetrics) {
                writeStringArray(generator, category, measurements)
            }
            generator.writeEndObject()
        }
        if (probeEvents.isNotEmpty()) {
            // Only the titles are written, for this list and the two below.
            writeStringArray(generator, "probeEvents", probeEvents.map { it.title })
        }
        if (probeControlObjects.isNotEmpty()) {
            writeStringArray(generator, "probeControlObjects", probeControlObjects.map { it.title })
        }
        if (probeLeaks.isNotEmpty()) {
            writeStringArray(generator, "probeLeaks", probeLeaks.map { it.title })
        }

        // Probe lists as {subsystem, name, recorded} objects
        writeSubsystems(generator, "customProbes", session?.customProbes ?: emptyList())
        writeSubsystems(generator, "scriptProbes", session?.scriptProbes ?: emptyList())

        session?.extraProperties?.takeIf { it.isNotEmpty() }?.let { writeStringMap(generator, "sessionSettings", it) }
        session?.extraWarnings?.takeIf { it.isNotEmpty() }?.let { writeStringArray(generator, "configWarnings", it) }

        // Each entry becomes one {targets, methodTrigger} object; with no entries the property is
        // left out entirely.
        val startup = session?.additionalInfo ?: emptyList()
        if (startup.isNotEmpty()) {
            generator.writeArrayPropertyStart("startupRecordingDisabled")
            for (s in startup) {
                generator.writeStartObject()
                writeStringArray(generator, "targets", s.targets)
                generator.writeStringProperty("methodTrigger", s.methodName)
                generator.writeEndObject()
            }
            generator.writeEndArray()
        }
        // The async section comes last and is given the session as is, even when it is null.
        InlineAsyncSupport.writeAsyncInfo(generator, session)
    }

    private fun handleCall(exchange: McpSyncServerExchange, request: McpSchema.CallToolRequest): String {
        val stopRecording = getBooleanArg(request, STOP_RECORDING_PARAM)
        // The session is read once, so the status and the catalog describe the same session.
        val session = ZendeNoMcpServer.instance.currentSession
        // The lambda captures the session read above, so the appended JSON describes that session
        // even if the server's current session changes before the callback runs.
        val extra: (JsonGenerator) -> Unit = { writeStatus(it, session) }

        // Without a session (or without a status from it) answer with a NO_SESSION response
        return session?.writeStatus(stopRecording, extra)
            ?: ToolResponseFactory.newPrepareProfiling(SessionStatus.NO_SESSION).toJson(0, null, extra)
    }

    companion object {
        const val TOOL_NAME = "check_status"

        const val STOP_RECORDING_PARAM = "stopRecording"

        // Emit a subsystem/name/recorded object array, skipping empty lists.
        private fun writeSubsystems(generator: JsonGenerator, name: String, entries: List<ProbeEntry>) {
            // An empty list leaves the property out instead of writing an empty array, which
            // matches the probe sections above.
            if (entries.isEmpty()) return
            generator.writeArrayPropertyStart(name)
            for (entry in entries) {
                generator.writeStartObject()
                generator.writeStringProperty("subsystem", entry.subsystem)
                generator.writeStringProperty("name", entry.name)
                generator.writeBooleanProperty("recorded", entry.recorded)
                generator.writeEndObject()
            }
            generator.writeEndArray()
        }
    }
}
