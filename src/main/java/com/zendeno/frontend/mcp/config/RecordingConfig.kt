/*
 * Declares the JSON schema for the 'recordingConfig' tool argument and parses that argument into a
 * RecordingConfig. parse reads the raw argument map, rejects unknown keys, and hands the sections
 * to the ProfilingSettings, Trigger and MonitorRecording parsers. 'advanced' is parsed first
 * because its scriptProbes list is passed to trigger parsing and to the subsystem error messages.
 * Rules that span sections are checked only after the triggers and settings they depend on have
 * been parsed. These rules are allocation recording versus cpu-starting triggers, and complexity
 * actions versus complexityMethods.
 */
package com.zendeno.frontend.mcp.config

import com.zendeno.settings.triggers.specs.MethodTriggerKind
import com.zendeno.frontend.mcp.support.ScriptConfig
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.booleanSchema
import com.zendeno.frontend.mcp.support.checkNoUnknownKeys
import com.zendeno.frontend.mcp.support.integerSchema
import io.modelcontextprotocol.spec.McpSchema

/**
 * The 'recordingConfig' argument: everything that configures what the recording captures
 * (subsystems, allocations, monitors, advanced profiling settings and triggers).
 *
 * Every member is optional. Trigger actions that start a cpu recording are rejected together
 * with recordAllocations, since allocation and performance recording are exclusive.
 */
class RecordingConfig(
    /** Record allocation data with call stacks instead of performance data (exclusive options). */
    val recordAllocations: Boolean,
    val monitoring: MonitorRecording?,
    val subsystems: List<Subsystem>?,
    val advanced: ProfilingSettings?,
    val triggers: List<Trigger>?,
) {

    /**
     * Naming the companion keeps calls like RecordingConfig.parse working, and the internal key
     * constants let other code in the module refer to the same argument names.
     */
    companion object RecordingConfigParser {

        internal const val RECORDING_CONFIG_KEY = "recordingConfig"
        internal const val RECORD_ALLOCATIONS_KEY = "recordAllocations"
        internal const val RECORD_MONITORS_KEY = "recordMonitors"
        internal const val BLOCKING_THRESHOLD_MICROS_KEY = "blockingThresholdMicros"
        internal const val WAITING_THRESHOLD_MICROS_KEY = "waitingThresholdMicros"
        internal const val SUBSYSTEMS_KEY = "subsystems"

        /**
         * The schema map is built once when the companion initializes, so the subsystem titles
         * embedded in its descriptions come from Subsystem.ALL and Subsystem.DEFAULTS at that
         * moment.
         */
        private val SCHEMA: Map<String, Any> = mapOf(
            "type" to "object",
            "description" to "What to record in this session. Every key is optional and " +
                    "omitted keys keep their defaults - set only the keys this analysis needs, " +
                    "such as recordMonitors for lock contention analysis, recordAllocations for " +
                    "allocation sites, triggers for automatic captures during the recording, or " +
                    "advanced.methodCallRecordingType instrumentation when invocation counts are needed.",
            "properties" to mapOf(
                RECORD_ALLOCATIONS_KEY to booleanSchema(
                    "Record allocation data with call stacks instead of performance data. The two " +
                            "are exclusive because recording both distorts the results. Valuable on " +
                            "its own via the allocation datasets, and a heap dump taken in such a " +
                            "session additionally carries per-object allocation sites (heap." +
                            "allocation* datasets). Allocation data is sampled, not exact. Default false"
                ),
                RECORD_MONITORS_KEY to booleanSchema(
                    "Also record monitor and lock events: threads blocked on monitors, waiting in " +
                            "Object.wait or parked, with stack traces. Composes with performance and " +
                            "allocation recording and enables the monitor.* datasets for contention, " +
                            "lock-order inversion and deadlock analysis. Default false"
                ),
                BLOCKING_THRESHOLD_MICROS_KEY to integerSchema(
                    "Optional minimum duration in microseconds for blocked monitor events when " +
                            "'$RECORD_MONITORS_KEY' is true, shorter events are discarded. " +
                            "Default 1000"
                ),
                WAITING_THRESHOLD_MICROS_KEY to integerSchema(
                    "Optional minimum duration in microseconds for waiting and parked monitor " +
                            "events when '$RECORD_MONITORS_KEY' is true, shorter events are " +
                            "discarded. Default 100000"
                ),
                SUBSYSTEMS_KEY to mapOf(
                    "type" to "array",
                    "items" to mapOf("type" to "string"),
                    "description" to "The subsystems to record in this session. Subsystems not " +
                            "listed are not recorded. Built-in values: ${Subsystem.ALL.joinToString(", ") { it.title }}. " +
                            "Custom probes of the profiled application (embedded or injected probe classes) are " +
                            "recorded as 'custom:<fully qualified probe class name>', e.g. " +
                            "custom:com.example.MyProbe. Script probes are not listed here, " +
                            "they are defined in 'advanced.scriptProbes' and recorded as " +
                            "'script:<name>'. Default: " +
                            "${Subsystem.DEFAULTS.joinToString(", ") { it.title }}."
                ),
                "advanced" to ProfilingSettings.schema,
                "triggers" to Trigger.SCHEMA
            )
        )

        /** The 'recordingConfig' JSON schema fragment shared between tools. */
        fun getSchema(): Map<String, Any> = SCHEMA

        /** Parses the 'recordingConfig' argument, null if it is omitted. */
        fun parse(request: McpSchema.CallToolRequest): RecordingConfig? {
            // A missing key and an explicit JSON null both return null rather than an empty
            // config.
            val value = request.arguments()[RECORDING_CONFIG_KEY] ?: return null
            val map = value as? Map<*, *> ?: throw ToolException("'$RECORDING_CONFIG_KEY' must be an object")
            // This allowed set must stay in step with the schema properties and with the keys read
            // below. A key that is read but not listed here would never reach its parser.
            map.checkNoUnknownKeys(
                setOf(
                    RECORD_ALLOCATIONS_KEY, RECORD_MONITORS_KEY, BLOCKING_THRESHOLD_MICROS_KEY,
                    WAITING_THRESHOLD_MICROS_KEY, SUBSYSTEMS_KEY, "advanced", "triggers",
                ), "'$RECORDING_CONFIG_KEY'"
            )
            // Omitting recordAllocations means false, and a string such as "yes" is rejected.
            val recordAllocations = map.readBoolean(RECORD_ALLOCATIONS_KEY)
            val advanced = ProfilingSettings.parse(map["advanced"])
            // When 'advanced' is omitted, the triggers receive null script probes, so any trigger
            // referring to a script probe has no definitions to match.
            val triggers = Trigger.parseTriggers(map["triggers"], advanced?.scriptProbes)
            // The trigger kinds are collected across every trigger. For example, recordAllocations
            // true plus any method trigger that starts cpu recording fails here, even if the other
            // triggers record something else.
            if (recordAllocations && MethodTriggerKind.CPU in Trigger.collectRecordingKinds(triggers)) {
                throw ToolException(
                    "'$RECORD_ALLOCATIONS_KEY' cannot be combined with a method trigger that " +
                            "starts cpu recording - allocation and " +
                            "performance recording are exclusive"
                )
            }
            // Recording actions with 'complexity' require 'advanced.complexityMethods'.
            if (advanced?.complexityMethods == null &&
                (triggers ?: emptyList()).flatMap { it.actions }
                    .filterIsInstance<Action.RecordingAction>()
                    .any { it.isComplexity }) {
                throw ToolException(
                    "a recording action with 'complexity' requires 'complexityMethods' " +
                            "in 'advanced' of the same $RECORDING_CONFIG_KEY"
                )
            }
            // MonitorRecording.fromMap receives the whole recordingConfig map, and the subsystems
            // are parsed last, after all cross-field checks have passed.
            return RecordingConfig(
                recordAllocations, MonitorRecording.fromMap(map),
                parseSubsystems(map, advanced?.scriptProbes), advanced, triggers
            )
        }

        /**
         * Returns null when the key is absent, so the caller can tell the default subsystems apart
         * from an explicit choice. The script-probe list is used only to enrich the error message.
         */
        private fun parseSubsystems(map: Map<*, *>, scripts: List<ScriptConfig>?): List<Subsystem>? {
            val names = readStringList(map, SUBSYSTEMS_KEY) ?: return null
            // An empty array is an error instead of meaning "record nothing", so omission is the
            // only way to get the defaults.
            if (names.isEmpty()) {
                throw ToolException("'$SUBSYSTEMS_KEY' must not be empty - omit it to record the default subsystems")
            }
            // Order and duplicates are kept as given, and a 'script:' name gets an extra hint
            // because script probes are configured elsewhere.
            return names.map { name ->
                Subsystem.parseName(name) ?: throw ToolException(
                    "unknown subsystem '$name' - valid values are ${Subsystem.describeOptions(scriptProbes = scripts)}" +
                            if (name.startsWith("script:")) " - script probes are defined in " +
                                    "'advanced.scriptProbes', not listed in '$SUBSYSTEMS_KEY'" else ""
                )
            }
        }

        /**
         * Elements are converted with toString rather than type-checked, so [1, true, null] reads
         * as ["1", "true", "null"], and a non-array value is rejected.
         */
        internal fun readStringList(map: Map<*, *>, key: String): List<String>? {
            val value = map[key] ?: return null
            val list = value as? List<*> ?: throw ToolException("'$key' must be an array of strings")
            return list.map { it.toString() }
        }
    }
}
