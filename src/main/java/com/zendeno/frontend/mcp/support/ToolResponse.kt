package com.zendeno.frontend.mcp.support

import com.zendeno.core.model.loading.LoadingPhase
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import tools.jackson.core.JsonGenerator
import java.io.StringWriter

/**
 * Semantic output container for MCP tool responses.
 */
class ToolResponse(
    val status: SessionStatus,
    val availableSubsystems: List<String>,
    /**
     * The tools the agent should call next.
     */
    val suggestedNextTools: String,
    /**
     * Path of a temporary snapshot that is already loaded, else "".
     */
    val temporarySnapshotPath: String,
    /**
     * Describes the current situation and the recommended next step.
     */
    val explanationForUser: String,
    /**
     * Pre-serialized JSON content embedded as a verbatim `"snapshotInfo"` value, or null.
     */
    val snapshotInfo: String?,
) {
    /**
     * Renders this response as a JSON object. [waitSeconds] > 0 is folded into the
     * `suggestedNextTools` wording; [build] appends any tool-specific fields between the common block
     * and the closing brace.
     */
    fun toJson(waitSeconds: Int, loadingPhase: LoadingPhase?, build: JsonGenerator.() -> Unit = {}): String {
        val sw = StringWriter()
        ZendeNoMcpServer.instance.jsonMapper.createGenerator(sw).use { gen ->
            gen.writeStartObject()
            gen.writeStringProperty("status", status.mcpName)

            if (availableSubsystems.isNotEmpty()) {
                gen.writeArrayPropertyStart("availableSubsystems")
                for (s in availableSubsystems) gen.writeString(s)
                gen.writeEndArray()
            }
            if (snapshotInfo != null) {
                gen.writeName("snapshotInfo")
                // The text is copied without checks, so snapshotInfo must already be one complete
                // JSON value or the output is malformed.
                gen.writeRawValue(snapshotInfo)
            }
            // Blank or whitespace-only paths omit both path fields.
            if (temporarySnapshotPath.isNotBlank()) {
                gen.writeStringProperty("temporarySnapshotPath", temporarySnapshotPath)
                gen.writeStringProperty("temporarySnapshotPathInfo", "Already loaded. Will be deleted when session is closed. Copy to keep for later use.")
            }
            writeIfNotBlank(gen, "explanationForUser", explanationForUser)
            // A null phase or phase 0 writes nothing. Phase 2 is written as "2 of PHASE_COUNT".
            if (loadingPhase != null && loadingPhase.number() > 0) {
                gen.writeStringProperty("loadingPhase", "${loadingPhase.number()} of ${LoadingPhase.PHASE_COUNT}")
            }

            // Example: "check_status" with waitSeconds 5 becomes "check_status in 5 seconds".
            // The suffix is added only when the status allows expected times.
            val effectiveSuggestedNextTools = if (
                suggestedNextTools.isNotBlank() && waitSeconds > 0 && status.showExpectedTime
            ) {
                "$suggestedNextTools in $waitSeconds seconds"
            } else {
                suggestedNextTools
            }
            writeIfNotBlank(gen, "suggestedNextTools", effectiveSuggestedNextTools)

            // Tool-specific fields come after all common fields. build must write only complete
            // properties, because the object is closed right after.
            build(gen)

            gen.writeEndObject()
        }
        return sw.toString()
    }

    companion object ToolResponseFactory {
        /**
         * This carries no subsystems, temporary path or snapshotInfo, so only status, explanation
         * and suggestions are written.
         */
        fun newPrepareProfiling(status: SessionStatus, explanation: String = ""): ToolResponse =
            ToolResponse(
                status,
                emptyList(),
                "prepare_profiling to start a new recording, load_snapshot to load an existing snapshot, or attach to profile a running JVM",
                "",
                explanation,
                null
            )
        fun newCheckStatus(status: SessionStatus, explanation: String): ToolResponse =
            ToolResponse(
                status,
                emptyList(),
                "check_status",
                "",
                explanation,
                null
            )
    }
}
