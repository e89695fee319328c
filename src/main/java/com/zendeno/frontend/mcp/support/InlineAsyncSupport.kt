package com.zendeno.frontend.mcp.support

import com.zendeno.core.comm.responses.AsyncTrackingConfig
import com.zendeno.core.settings.recording.AsyncType
import tools.jackson.core.JsonGenerator
import java.util.EnumSet

/**
 * Shared vocabulary for inline async tracking: the mapping between
 * [AsyncType] and the stable, human-readable names shown to MCP clients. The
 * "possible" types of a recording are those the agent detected in the
 * profiled application but did not record.
 */
object InlineAsyncSupport {

    /**
     * Insertion order is kept, so error messages list valid names in this order. Types missing
     * from this map are never reported to clients, and renaming a value breaks clients that send
     * the old name.
     */
    private val asyncTypeNames = linkedMapOf(
        AsyncType.EXECUTOR to "executor",
        AsyncType.KOTLIN_COROUTINES to "kotlin_coroutines",
        AsyncType.AWT to "awt",
        AsyncType.SWT to "swt",
        AsyncType.VIRTUAL_THREAD to "virtual_thread",
        AsyncType.PLATFORM_THREAD to "platform_thread"
    )

    /**
     * Reverse lookup for parsing; it relies on every client-facing name being unique.
     */
    private val asyncTypesByName = asyncTypeNames.entries.associate { (type, name) -> name to type }

    /** Mapping from [AsyncType] to its client-facing name. */
    val typeNames: Map<AsyncType, String> get() = asyncTypeNames

    /**
     * Parses client-provided async type names into an [EnumSet], rejecting
     * empty input and unknown names.
     */
    fun parseTypes(names: List<String>): EnumSet<AsyncType> {
        // An empty list is rejected rather than returning an empty set.
        if (names.isEmpty()) {
            throw ToolException(
                "types must not be empty - pass one or more of ${asyncTypeNames.values.joinToString(", ")}"
            )
        }
        // Names are trimmed but not case-folded, so " awt " parses but "AWT" fails. Duplicates
        // collapse in the EnumSet, and the error quotes the name untrimmed.
        return names.mapTo(EnumSet.noneOf(AsyncType::class.java)) { name ->
            asyncTypesByName[name.trim()] ?: throw ToolException(
                "unknown tracking type '$name' - valid values are ${asyncTypeNames.values.joinToString(", ")}"
            )
        }
    }

    /** Names of the async types recorded in [asyncTracking], sorted; empty unless inline async tracking is enabled. */
    fun recordedTypeNames(asyncTracking: AsyncTrackingConfig?): List<String> {
        if (asyncTracking == null || !asyncTracking.isEnabled()) return emptyList()
        // A null recorded set counts as empty. Unnamed types are dropped, and sorting is by name,
        // not enum order.
        return asyncTracking.getRecordedTypes().orEmpty()
            .mapNotNull { asyncTypeNames[it] }
            .sorted()
    }

    /**
     * Names of the known async types detected in [asyncTracking] but not
     * recorded, sorted; empty unless inline async tracking is enabled.
     */
    fun possibleTypeNames(asyncTracking: AsyncTrackingConfig?): List<String> {
        if (asyncTracking == null || !asyncTracking.isEnabled()) return emptyList()
        // A type that is both detected and recorded is reported only as recorded, never as
        // possible.
        return asyncTracking.getDetectedTypes()
            .filter { it in asyncTypeNames && it !in asyncTracking.getRecordedTypes().orEmpty() }
            .mapNotNull { asyncTypeNames[it] }
            .sorted()
    }

    /**
     * Writes the `inlineAsyncTypes` / `possibleInlineAsyncTypes` properties
     * (and explanatory info notes) for [session] into an object that is
     * currently open on [generator]. Writes nothing when the session has no
     * inline-async relevant information.
     */
    fun writeAsyncInfo(generator: JsonGenerator, session: SnapshotSession?) {
        if (session == null) return
        // A session without async tracking state writes no properties at all.
        val asyncTracking = session.currentStatus() ?: return
        val recordedTypes = recordedTypeNames(asyncTracking)
        if (recordedTypes.isNotEmpty()) {
            // The array and its info note are written only together and only when non-empty, so
            // clients never see an empty array.
            generator.writeArrayPropertyStart("inlineAsyncTypes")
            for (name in recordedTypes) {
                generator.writeString(name)
            }
            generator.writeEndArray()
            generator.writeStringProperty(
                "inlineAsyncTypesInfo",
                "inline async is recorded - call tree and hotspot datasets show async executions inlined under their call sites"
            )
        }
        // possible types are only reported for an active session
        if (session.supportsStop()) {
            val possibleTypes = possibleTypeNames(asyncTracking)
            if (possibleTypes.isNotEmpty()) {
                generator.writeArrayPropertyStart("possibleInlineAsyncTypes")
                for (name in possibleTypes) {
                    generator.writeString(name)
                }
                generator.writeEndArray()
                // The example is built from the same client-facing names, so it can be pasted back
                // as-is; the fixed names contain no quotes, so no escaping is needed.
                generator.writeStringProperty(
                    "possibleInlineAsyncTypesInfo",
                    "async handoffs of these types were detected in the profiled application but were not recorded - to get call trees where async executions are inlined under their call sites, start a new profiling session and pass them in the recordingConfig parameter of prepare_profiling or attach, for example \"recordingConfig\": {\"advanced\": {\"inlineAsyncTypes\": [${possibleTypes.joinToString(", ") { "\"$it\"" }}]}}"
                )
            }
        }
    }
}
