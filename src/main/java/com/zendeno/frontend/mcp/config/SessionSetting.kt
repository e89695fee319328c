/*
 * Defines the session settings accepted under recordingConfig.advanced, each with its XML
 * attribute name, value type, optional upper bound and, for enums, the StringEnum class supplying
 * the allowed values. parseSettings resolves the keys of an incoming map by name and calls
 * validate on each value, which checks it and converts it to a canonical Boolean, String or Int.
 * writeSettings then puts the resulting values as attributes on a single session element and
 * passes it to ProbeConfig.applySession. readSettings goes the other way: it serializes the
 * configuration's sessions through buildAttributes and keeps only the attribute names listed here.
 * The schema property gives each setting a JSON Schema style type fragment.
 */
package com.zendeno.frontend.mcp.config

import com.ejt.framework.util.StringEnum
import com.zendeno.settings.ProbeConfig
import com.zendeno.core.config.session.ExceptionalTimeType
import com.zendeno.core.config.session.alloc.AllocTreeRecordingType
import com.zendeno.frontend.mcp.support.ToolException
import org.jdom2.Element
import kotlin.reflect.KClass

/**
 * The session settings that may be applied via a prepared recording configuration or at attachment
 * time. Each key corresponds to an attribute of the `<session>` element of a session configuration.
 */
enum class SessionSetting(
    val settingName: String,
    val valueType: ValueType,
    val maxValue: Int = Int.MAX_VALUE,
    private val enumClass: KClass<out StringEnum<*>>? = null
) {
    SPLITTING_CAP("splittingCap", ValueType.POSITIVE_INT),
    /**
     * With maxValue 499, validate accepts 1 through 499 for this key, for example 500 is rejected
     * with "between 1 and 499".
     */
    EXCEPTIONAL_CAP("exceptionalCap", ValueType.POSITIVE_INT, 499),
    EXCEPTIONAL_TIME_TYPE("exceptionalTimeType", ValueType.ENUM, enumClass = ExceptionalTimeType::class),
    SAMPLING_FREQUENCY("samplingFrequency", ValueType.POSITIVE_INT),
    SAMPLING_NO_FILTERS("samplingNoFilters", ValueType.BOOLEAN),
    LINE_NUMBERS("lineNumbers", ValueType.BOOLEAN),
    INSTRUMENT_NATIVE_METHODS("instrumentNativeMethods", ValueType.BOOLEAN),
    RECORD_ARRAY_ALLOC("recordArrayAlloc", ValueType.BOOLEAN),
    ALLOCATION_SAMPLING_INTERVAL("allocationSamplingInterval", ValueType.NON_NEGATIVE_INT),
    ALLOC_TREE_RECORDING_TYPE("allocTreeRecordingType", ValueType.ENUM, enumClass = AllocTreeRecordingType::class),
    UTIL_CONCURRENT_HANDLING("utilConcurrentHandling", ValueType.BOOLEAN),
    INTERNAL_EXCLUDES("internalExcludes", ValueType.BOOLEAN),
    LIBRARY_DEBUG_PARAMETERS("libraryDebugParameters", ValueType.STRING),
    PAYLOAD_CAP("payloadCap", ValueType.POSITIVE_INT),
    DESCRIPTOR_CAP("descriptorCap", ValueType.POSITIVE_INT),
    HOTSPOT_PAYLOAD_CAP("hotspotPayloadCap", ValueType.POSITIVE_INT),
    PROBE_FILE_MB_CAP("probeFileMBCap", ValueType.POSITIVE_INT),
    RETAIN_STACK_FOR_HOTSPOT_CONSOLIDATION("retainStackForHotspotConsolidation", ValueType.BOOLEAN),
    ANNOTATE_CUSTOM_PAYLOADS("annotateCustomPayloads", ValueType.BOOLEAN),
    SAMPLING_PAYLOAD_CALL_STACKS("samplingPayloadCallStacks", ValueType.BOOLEAN),
    EXACT_SAMPLING_MONITOR_CALL_STACKS("exactSamplingMonitorCallStacks", ValueType.BOOLEAN),
    SAMPLE_UNMOUNTED_VIRTUAL_THREADS("sampleUnmountedVirtualThreads", ValueType.BOOLEAN),
    ASYNC_THREAD_RESOLUTION("asyncThreadResolution", ValueType.BOOLEAN),
    ASYNC_NATIVE_SAMPLING("asyncNativeSampling", ValueType.BOOLEAN),
    ASYNC_BUFFER_PERCENTAGE("asyncBufferPercentage", ValueType.POSITIVE_INT);

    enum class ValueType { BOOLEAN, STRING, POSITIVE_INT, NON_NEGATIVE_INT, ENUM }

    /**
     * Runs once for each constant when the enum class is initialized, so an ENUM entry declared
     * without enumClass fails class loading with an IllegalArgumentException.
     */
    init {
        require(valueType != ValueType.ENUM || enumClass != null) {
            "$settingName: ENUM kind requires an enum class"
        }
    }

    /** The allowed values, for [ValueType.ENUM] settings, or null. */
    fun getEnumValues(): List<String>? =
        enumClass?.java?.enumConstants?.map { it.stringValue }

    /**
     * Recomputed on every access; for ENUM the "enum" list is the current constants' string
     * values, or empty if none can be obtained.
     */
    val schema: Map<String, Any>
        get() = when (valueType) {
            ValueType.BOOLEAN -> mapOf("type" to "boolean")
            ValueType.STRING -> mapOf("type" to "string")
            ValueType.POSITIVE_INT, ValueType.NON_NEGATIVE_INT -> mapOf("type" to "integer")
            ValueType.ENUM -> mapOf("type" to "string", "enum" to (getEnumValues() ?: emptyList<String>()))
        }

    /** Validates [value], returning it normalized to its canonical type. */
    fun validate(value: Any): Any = when (valueType) {
        // Strings must be exactly "true" or "false", because toBooleanStrictOrNull is
        // case-sensitive, so "TRUE" or "1" is rejected.
        ValueType.BOOLEAN -> when (value) {
            is Boolean -> value
            is String -> value.toBooleanStrictOrNull() ?: throw ToolException("'$settingName' must be a boolean")
            else -> throw ToolException("'$settingName' must be a boolean")
        }
        // Numbers and booleans are not converted to strings here; they are rejected.
        ValueType.STRING -> value as? String ?: throw ToolException("'$settingName' must be a string")
        ValueType.POSITIVE_INT, ValueType.NON_NEGATIVE_INT -> {
            // Numbers pass only if they survive a round trip through Int: 3.0 becomes 3, 3.5
            // truncates to 3 and fails the comparison, and 3e9 clamps to 2147483647 and also
            // fails. Strings go through toIntOrNull, so "3.0" and " 3" are rejected.
            val number = when (value) {
                is Number -> value.toDouble().let { d -> d.toInt().takeIf { it.toDouble() == d } }
                    ?: throw ToolException("'$settingName' must be an integer")
                is String -> value.toIntOrNull() ?: throw ToolException("'$settingName' must be an integer")
                else -> throw ToolException("'$settingName' must be an integer")
            }
            // Example: splittingCap 0 is below the minimum of 1 and has no bound, so the message
            // is "must be at least 1", whereas allocationSamplingInterval 0 passes because
            // NON_NEGATIVE_INT allows 0.
            val min = if (valueType == ValueType.POSITIVE_INT) 1 else 0
            if (number < min || number > maxValue) {
                throw ToolException(
                    if (maxValue == Int.MAX_VALUE) "'$settingName' must be at least $min"
                    else "'$settingName' must be between $min and $maxValue"
                )
            }
            // Returns an Int even when the input was a Double or a String, so writeSettings later
            // writes it as plain digits.
            number
        }
        ValueType.ENUM -> {
            // The match against the enum's string values is exact and case-sensitive, and the
            // error message lists every valid value.
            val text = value as? String ?: throw ToolException("'$settingName' must be a string")
            if (text !in (getEnumValues() ?: emptyList())) {
                throw ToolException("unknown '$settingName' value '$text' - valid values are ${(getEnumValues() ?: emptyList()).joinToString(", ")}")
            }
            text
        }
    }

    companion object {
        /**
         * LinkedHashSet keeps declaration order, so the "valid keys" list in error messages
         * follows the enum's order.
         */
        val allNames: Set<String> = entries.mapTo(LinkedHashSet()) { it.settingName }

        private val byName = entries.associateBy { it.settingName }

        /**
         * Parses and validates the keys of a `recordingConfig`'s `advanced` [settings] map,
         * except for the keys in [exceptKeys].
         *
         * Null values are not accepted.
         *
         * @throws ToolException if a key is unknown or a value is invalid.
         */
        fun parseSettings(settings: Map<*, *>, exceptKeys: Set<String>): Map<SessionSetting, Any> =
            settings.entries.mapNotNull { (key, value) ->
                val keyString = key.toString()
                // Excepted keys are dropped before lookup, so they neither fail as unknown nor
                // appear in the result.
                if (keyString in exceptKeys) return@mapNotNull null

                val setting = byName[keyString]
                    ?: throw ToolException("unknown session setting key '$keyString' - valid keys are ${allNames.joinToString(", ")}")
                // A present key with a null value is an error, not an omission; this check keeps
                // validate from ever receiving null.
                if (value == null) {
                    throw ToolException("'${setting.settingName}' must not be null")
                }
                setting to setting.validate(value)
            }.toMap()

        /**
         * Reads the session settings currently set on a configuration, as the settings key to
         * string value map of the `<session>` element attributes.
         */
        fun readSettings(probeConfig: ProbeConfig): Map<String, String> {
            // Writes all sessions under a temporary "sessions" root and reads the attributes of
            // the first child only. Attributes that are not setting names are dropped, and the
            // values stay strings.
            val raw = buildAttributes("sessions") { probeConfig.writeSessions(it) }
            return SessionSetting.entries
                .mapNotNull { setting -> raw[setting.settingName]?.let { setting.settingName to it } }
                .toMap()
        }

        /**
         * Adds the given [settings] to a configuration as attributes of a `<session>` element;
         * does nothing if [settings] is empty.
         */
        fun writeSettings(probeConfig: ProbeConfig, settings: Map<SessionSetting, Any>) {
            // An empty map returns before anything is created, so applySession is not called at
            // all.
            if (settings.isEmpty()) return
            val sessionElement = Element("session")
            for ((setting, value) in settings) {
                // toString gives the canonical text that validate prepared, for example true
                // becomes "true" and 42 becomes "42".
                sessionElement.setAttribute(setting.settingName, value.toString())
            }
            probeConfig.applySession(sessionElement)
        }
    }
}
