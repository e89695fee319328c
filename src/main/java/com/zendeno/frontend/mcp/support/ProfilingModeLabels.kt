package com.zendeno.frontend.mcp.support

import com.zendeno.core.settings.recording.RecordingType

// Translates between RecordingType values and the labels used in tool arguments and output.
object ProfilingModeLabels {

/** The lowercase label for a recording type, as accepted by the MCP tools. */
fun toLabel(type: RecordingType): String =
    when (type) {
        // With no else branch, a new RecordingType fails compilation until it gets a label here.
        // Labels must stay distinct because fromLabel takes the first match.
        RecordingType.INSTRUMENTATION -> "instrumentation"
        RecordingType.SAMPLING -> "sampling"
        RecordingType.ASYNC_SAMPLING -> "async_sampling"
    }

/** The recording type for a label, or `null` when unknown. */
fun fromLabel(label: String): RecordingType? = RecordingType.entries.firstOrNull { toLabel(it) == label }

/** The labels of all recording types, in declaration order. */
val names: List<String> = RecordingType.entries.map { toLabel(it) }
}
