/*
 * Turns the untyped "advanced" object of a tool request into a ProfilingSettings instance and
 * publishes the JSON-schema map that describes the same keys. The companion's parse is the entry
 * point. It first rejects keys outside the allowed set, then reads each key with its own helper,
 * then checks rules that span several fields, and returns null when nothing was set. Every helper
 * reports bad input by throwing ToolException with a message naming the key and, for lists, the
 * 1-based entry. The key constants are shared by parsing, error text and schema, so the three stay
 * in step. The helpers keep no state between calls, apart from the duplicate-tracking sets local
 * to a single parse.
 */
package com.zendeno.frontend.mcp.config

import com.zendeno.agent.util.Platform
import com.zendeno.shared.model.MethodReference as MethodDescriptor
import com.zendeno.core.settings.recording.AsyncType
import com.zendeno.core.settings.recording.RecordingType
import com.zendeno.frontend.mcp.probedocs.CustomProbesDoc
import com.zendeno.frontend.mcp.support.InlineAsyncSupport
import com.zendeno.frontend.mcp.support.MethodSpecs
import com.zendeno.frontend.mcp.support.ProfilingModeLabels
import com.zendeno.frontend.mcp.support.ScriptConfig
import com.zendeno.frontend.mcp.support.SourceTarget
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.checkNoUnknownKeys
import java.io.File
import java.util.EnumSet
import java.util.Locale

/** Off by default, only for a concrete reason - more data is not better. */
class ProfilingSettings(
    val filter: String?,
    val inlineAsyncTypes: EnumSet<AsyncType>?,
    val methodCallRecordingType: RecordingType?,
    val exceptionalMethods: List<MethodDescriptor>?,
    val sessionAttributes: Map<SessionSetting, Any>?,
    val probeConfig: Map<String, Map<String, Any>>?,
    val splitMethods: List<SourceTarget>?,
    val complexityMethods: List<SourceTarget>?,
    val scriptProbes: List<ScriptConfig>?,
    val scriptClassPath: List<String>?,
) {
    /**
     * Holds the parser, its private helpers, the key names and the schema. Nothing here is
     * instance state, so parse can be called from anywhere without setup.
     */
    companion object {
        /**
         * Returns null both for a missing object and for an object that sets nothing, for example
         * {} or {"filter": "  "}. Any ToolException thrown by a helper or by validateCombination
         * aborts the whole parse, so a partly valid object never yields settings.
         */
        fun parse(value: Any?): ProfilingSettings? {
            // The cast only proves the value is a Map because generic types are erased, so the
            // String keys are not checked here. A null value means the caller omitted "advanced".
            // Any other non-map value, such as a list or a string, is rejected.
            val settings = value as? Map<String, Any?>
                ?: if (value == null) return null else throw ToolException("'$advancedKey' must be an object")
            // The allowed names are the fixed advanced keys plus every session setting name. This
            // check runs before any value is read, so a misspelled key fails even when the other
            // values are valid.
            settings.checkNoUnknownKeys(advancedKeys + SessionSetting.allNames, "'$advancedKey'")

            // The value goes through toString, so a non-string such as the number 5 becomes "5". A
            // blank string counts as absent. The text is not trimmed, so " com.example" is kept
            // with its leading space.
            val filter = settings[filterKey]?.toString()?.takeIf { it.isNotBlank() }
            // A null from readStringList leaves inlineAsyncTypes null. Only a present list reaches
            // InlineAsyncSupport.parseTypes.
            val inlineAsyncTypes = RecordingConfig.readStringList(settings, ProfilingSettings.inlineAsyncTypesKey)?.let { InlineAsyncSupport.parseTypes(it) }
            // Blank is treated as absent. The label is trimmed before lookup, so " instrumentation
            // " matches, but the error message quotes the untrimmed text. An unknown label lists
            // every valid label in the message.
            val methodCallRecordingType = settings[methodCallRecordingTypeKey]?.toString()?.takeIf { it.isNotBlank() }?.let { mode ->
                ProfilingModeLabels.fromLabel(mode.trim())
                    ?: throw ToolException("unknown '$methodCallRecordingTypeKey' value '$mode' - valid values are ${ProfilingModeLabels.names.joinToString(", ")}")
            }

            // An explicitly empty list is an error rather than "no methods", so that an omitted
            // key and an empty one cannot mean the same thing.
            val exceptionalMethods = RecordingConfig.readStringList(settings, exceptionalMethodsKey)?.let { methods ->
                if (methods.isEmpty()) throw ToolException("'$exceptionalMethodsKey' must not be empty - omit it to record without exceptional methods")
                // Each entry is parsed with its 1-based position, so a bad third entry is reported
                // as "'exceptionalMethods' entry 3".
                methods.mapIndexed { idx, method -> MethodSpecs.parseMethodSpec(method, "'$exceptionalMethodsKey' entry ${idx + 1}") }
            }
            // An empty result is collapsed to null so that session attributes count as set only
            // when at least one was given. That matters for the all-null test below and for the
            // EXCEPTIONAL_CAP check.
            val sessionAttributes = SessionSetting.parseSettings(settings, advancedKeys).takeIf { it.isNotEmpty() }
            // Each of the following helpers returns null when its key is absent and throws on a
            // present but malformed or empty value.
            val probeConfig = ProfilingSettings.parseProbeConfig(settings[ProfilingSettings.probeConfigKey])
            val splitMethods = ProfilingSettings.parseScriptMethods(settings[ProfilingSettings.splitMethodsKey], ProfilingSettings.splitMethodsKey)
            val complexityMethods = ProfilingSettings.parseScriptMethods(settings[ProfilingSettings.complexityMethodsKey], ProfilingSettings.complexityMethodsKey)
            val scriptProbes = ProfilingSettings.parseScriptProbes(settings[ProfilingSettings.scriptProbesKey])
            // The classpath helper takes the whole map rather than a single value because it reads
            // through RecordingConfig.readStringList.
            val scriptClassPath = ProfilingSettings.parseScriptClassPath(settings)

            // Cross-field rules run only after every field has parsed. As a result, a malformed
            // field is reported before a bad combination.
            validateCombination(methodCallRecordingType, filter, exceptionalMethods, sessionAttributes)

            // The result is non-null as soon as any single field is set. Any field added to the
            // constructor has to be added to this test too, or an object setting only that field
            // would be returned as null.
            return if (filter != null || inlineAsyncTypes != null || methodCallRecordingType != null ||
                exceptionalMethods != null || sessionAttributes != null || probeConfig != null || splitMethods != null || complexityMethods != null ||
                scriptProbes != null || scriptClassPath != null
            ) ProfilingSettings(
                filter, inlineAsyncTypes, methodCallRecordingType, exceptionalMethods, sessionAttributes, probeConfig,
                splitMethods, complexityMethods, scriptProbes, scriptClassPath,
            ) else null
        }

        /** Parses a 'splitMethods'/'complexityMethods' style list of method/script pairs. */
        private fun parseScriptMethods(value: Any?, name: String): List<SourceTarget>? {
            // requireObjectList returns null only for an absent value. Empty lists and non-object
            // entries throw inside it.
            val entries = value.requireObjectList(name, "'method' and 'script' keys", "script methods") ?: return null
            // The set is local to this call. Duplicates are therefore rejected within one list
            // only, so the same method may appear in both splitMethods and complexityMethods, or
            // in two different script probes.
            val seen = mutableSetOf<String>()
            return entries.mapIndexed { idx, entry ->
                val where = "'$name' entry ${idx + 1}"
                // Only "method" and "script" are allowed, so a typo such as "scirpt" fails here
                // instead of surfacing later as a missing script.
                entry.checkNoUnknownKeys(setOf("method", "script"), where)
                // Any non-null value is accepted as text through toString. An absent or null
                // "method" is an error.
                val methodText = entry["method"]?.toString() ?: throw ToolException("$where: missing 'method'")
                val method = MethodSpecs.parseMethodSpec(methodText, where)
                // The duplicate key is built from the parsed class, method name and signature
                // rather than from the raw text. For example, two entries of "com.foo.Bar.run()"
                // fail at entry 2, and the message quotes the second entry's text.
                if (!seen.add("${method.className}.${method.methodName}${method.signature}"))
                    throw ToolException("$where: duplicate method '$methodText'")
                // A whitespace-only script is rejected. A non-blank script is kept exactly as
                // given, untrimmed.
                val script = entry["script"]?.toString()?.takeIf { it.isNotBlank() }
                    ?: throw ToolException("$where: 'script' must be a non-empty script code string")
                // The results keep the input order, one SourceTarget per entry.
                SourceTarget(method, script)
            }
        }

        /** Parses the 'scriptProbes' list into script probe definitions. */
        private fun parseScriptProbes(value: Any?): List<ScriptConfig>? {
            // The keys text and the what text only shape the error messages for this list.
            val entries = value.requireObjectList(ProfilingSettings.scriptProbesKey, "'name' and 'methods' keys", "script probes") ?: return null
            // Probe names must be unique across the whole scriptProbes list. Two probes named
            // "Orders" fail at the second one.
            val names = mutableSetOf<String>()
            return entries.mapIndexed { idx, entry ->
                val where = "'${ProfilingSettings.scriptProbesKey}' entry ${idx + 1}"
                // "description" and "annotatePayloads" are allowed but optional. "name" and
                // "methods" are required below.
                entry.checkNoUnknownKeys(setOf("name", "description", "annotatePayloads", "methods"), where)
                // A missing, null or blank name is rejected. The name is not trimmed, so "Orders"
                // and "Orders " count as different names.
                val name = entry["name"]?.toString()?.takeIf { it.isNotBlank() } ?: throw ToolException("$where: missing 'name'")
                // A name containing a comma or a colon is refused outright. For example, "a,b" or
                // "x:y" fails even when unique.
                if (name.contains(',') || name.contains(':')) throw ToolException("$where: the name must not contain ',' or ':'")
                // The duplicate check comes after the character check, so a name that is both
                // malformed and repeated is reported as malformed.
                if (!names.add(name)) throw ToolException("$where: duplicate name '$name'")
                // The nested list name is passed as context, so errors read like "'scriptProbes'
                // entry 2 'methods' entry 1: missing 'method'". It gets the same empty-list and
                // duplicate-method rules as splitMethods, scoped to this one probe.
                val methods = ProfilingSettings.parseScriptMethods(entry["methods"], "'${ProfilingSettings.scriptProbesKey}' entry ${idx + 1} 'methods'")
                    ?: throw ToolException("$where: missing 'methods'")
                // An absent annotatePayloads stays null rather than false, which keeps "not given"
                // apart from an explicit false. An explicit value goes through readBoolean.
                // overlayOrder is the zero-based list position, so the first probe gets 0 and the
                // third gets 2.
                ScriptConfig(
                    name = name,
                    description = entry["description"]?.toString()?.takeIf { it.isNotBlank() },
                    annotatePayloads = if (entry.containsKey("annotatePayloads")) entry.readBoolean("annotatePayloads") else null,
                    methods = methods,
                    overlayOrder = idx,
                )
            }
        }

        /** A list of objects given by the agent, returns null for absent input and rejects empty or malformed lists. */
        private fun Any?.requireObjectList(name: String, keys: String, what: String): List<Map<String, Any?>>? {
            // Only null means absent. A map, a string or any other non-list value is rejected with
            // a message naming the expected keys.
            val entries = this as? List<*> ?: return if (this == null) null else throw ToolException("'$name' must be an array of objects with $keys")
            // An empty list is rejected with a hint to omit the key, using the what text, for
            // example "record without script probes".
            if (entries.isEmpty()) throw ToolException("'$name' must not be empty - omit it to record without $what")
            // Entries are checked one by one with 1-based positions. As with the top-level cast,
            // only Map-ness is verified, not the key types.
            return entries.mapIndexed { idx, entry ->
                entry as? Map<String, Any?> ?: throw ToolException("'$name' entry ${idx + 1} must be an object with $keys")
            }
        }

        /** Entries must exist. */
        private fun parseScriptClassPath(settings: Map<String, Any?>): List<String>? {
            // Absent yields null. Otherwise the list is validated entry by entry and returned
            // unchanged.
            val classPath = RecordingConfig.readStringList(settings, ProfilingSettings.scriptClassPathKey) ?: return null
            // An empty list is an error, matching the other list keys.
            if (classPath.isEmpty()) throw ToolException("'${ProfilingSettings.scriptClassPathKey}' must not be empty - omit it to compile scripts without an additional classpath")
            // Validation stops at the first bad entry, so later entries are not reported in the
            // same call.
            classPath.forEachIndexed { idx, entry -> validateClassPathEntry(entry, idx) }
            return classPath
        }

        /**
         * Validation consults the file system of the machine running this code at parse time. The
         * same input can therefore pass on one host and fail on another.
         */
        private fun validateClassPathEntry(entry: String, idx: Int) {
            val where = "'${ProfilingSettings.scriptClassPathKey}' entry ${idx + 1}"
            // A relative path is resolved against the current working directory by File, which is
            // what absoluteFile relies on below.
            val file = File(entry)
            if (file.name.contains('*')) {
                // absoluteFile is used so that a bare "*.jar" still has a parent, namely the
                // working directory.
                if (file.absoluteFile.parentFile?.isDirectory != true) throw ToolException("$where: parent directory of '$entry' does not exist")
                return
            }
            // A non-wildcard entry has to exist.
            if (!file.exists()) throw ToolException("$where: '$entry' does not exist")
            // The extension check ignores case, using Locale.ROOT so that the result does not
            // depend on the default locale. "LIB.JAR" passes. A directory passes whatever its
            // name.
            if (!file.isDirectory && !file.name.lowercase(Locale.ROOT).endsWith(".jar"))
                throw ToolException("$where: '$entry' is neither a JAR file nor a directory")
        }

        /**
         * Returns a map from subsystem name to attribute map. Subsystem names and attribute names
         * are not checked against any known list here.
         */
        private fun parseProbeConfig(value: Any?): Map<String, Map<String, Any>>? {
            // Null means absent. Any non-map value, including a list, is rejected.
            val overlays = value as? Map<String, Any?> ?: return if (value == null) null else throw ToolException("'${ProfilingSettings.probeConfigKey}' must be an object")
            // An explicit empty object is rejected with a hint to omit the key and use default
            // probe settings.
            if (overlays.isEmpty()) throw ToolException("'${ProfilingSettings.probeConfigKey}' must not be empty - omit it to record with default probe settings")
            // Keys are converted with toString because the erased cast does not guarantee String
            // keys. Entry order follows the input map's iteration order.
            return overlays.entries.associate { (subsystem, overlay) ->
                val subsystemName = subsystem.toString()
                // Each subsystem's value must itself be an object. For example, {"jdbc": true}
                // fails with the subsystem name in the message.
                val attributes = overlay as? Map<String, Any?>
                    ?: throw ToolException("'${ProfilingSettings.probeConfigKey}' entry '$subsystemName' must be an object of attribute name to value")
                // Null attribute values are rejected, so the resulting inner maps have non-null
                // values as the declared type demands. Non-null values are kept as given, without
                // type checks.
                subsystemName to attributes.entries.associate { (key, settingValue) ->
                    if (settingValue == null) throw ToolException("attribute '$key' of '${ProfilingSettings.probeConfigKey}' entry '$subsystemName' must not be null")
                    key.toString() to settingValue
                }
            }
        }

        /** Checks that the chosen options fit the method call recording type and the platform. */
        private fun validateCombination(methodCallRecordingType: RecordingType?, filter: String?, exceptionalMethods: List<MethodDescriptor>?, sessionAttributes: Map<SessionSetting, Any>?) {
            // Only the two listed recording types carry extra conditions. Null, meaning the
            // default, and any other type pass this block.
            when (methodCallRecordingType) {
                RecordingType.INSTRUMENTATION -> {
                    // The filter is trimmed before the comparison, so a filter of " * " is
                    // rejected like "*". A filter such as "*,com.example" is not caught by this
                    // check.
                    if (filter.isNullOrBlank() || filter.trim() == "*") throw ToolException(
                        "'$methodCallRecordingTypeKey' instrumentation requires a package filter - pass '$filterKey' in '$advancedKey' " +
                        "(e.g. \"$filterKey\": \"com.example.app\"). Without filters, the overhead of instrumentation is very high and CPU times are distorted")
                }
                // The check uses Platform.isWindows, so it depends on the host running this code.
                RecordingType.ASYNC_SAMPLING -> if (Platform.isWindows()) throw ToolException(
                    "'$methodCallRecordingTypeKey' async_sampling is only available on macOS and Linux")
                else -> {}
            }
            // This rule also fires when no recording type is given. exceptionalMethods alone is
            // therefore always an error without an explicit "instrumentation".
            if (exceptionalMethods != null && methodCallRecordingType != RecordingType.INSTRUMENTATION)
                throw ToolException("'$exceptionalMethodsKey' requires instrumentation method call recording - add \"$methodCallRecordingTypeKey\": \"instrumentation\" to '$advancedKey'")
            // The cap is only meaningful alongside exceptionalMethods. Setting it alone is
            // rejected, and the message uses the setting's own name.
            if (sessionAttributes?.containsKey(SessionSetting.EXCEPTIONAL_CAP) == true && exceptionalMethods == null)
                throw ToolException("'${SessionSetting.EXCEPTIONAL_CAP.settingName}' requires '$exceptionalMethodsKey'")
        }

        /**
         * These names serve as the accepted input keys, in the error messages and in the schema.
         * Renaming one changes all three at once.
         */
        const val advancedKey = "advanced"
        const val filterKey = "filter"
        const val inlineAsyncTypesKey = "inlineAsyncTypes"
        const val methodCallRecordingTypeKey = "methodCallRecordingType"
        const val exceptionalMethodsKey = "exceptionalMethods"
        const val probeConfigKey = "probeConfig"
        const val splitMethodsKey = "splitMethods"
        const val complexityMethodsKey = "complexityMethods"
        const val scriptProbesKey = "scriptProbes"
        const val scriptClassPathKey = "scriptClassPath"
        /**
         * Combined with the session setting names, this set is what checkNoUnknownKeys accepts in
         * parse. A key read by parse but left out of this set would fall outside it.
         */
        val advancedKeys = setOf(
            filterKey, inlineAsyncTypesKey, methodCallRecordingTypeKey, exceptionalMethodsKey,
            probeConfigKey, splitMethodsKey, complexityMethodsKey, scriptProbesKey, scriptClassPathKey,
        )

        /**
         * JSON-schema-shaped map describing "advanced" for the agent. Its descriptions embed the
         * key constants and resource URIs, so they track renames. Session settings are appended
         * with map plus, so a session setting named like an advanced key would replace that
         * property's entry.
         */
        val schema = mapOf(
            "type" to "object",
            "description" to "Settings that are off by default. Only change them for a concrete reason, never speculatively - more data is not better, and a wrong value can silently " +
                "lose data. Valid reasons are e.g. check_status reporting possibleInlineAsyncTypes, an application that hands work to thread pools, coroutines or event dispatch threads, " +
                "an analysis that needs invocation counts, or a previous recording showing that the default filters hide relevant code. The keys without a description " +
                "correspond to session configuration attributes (such as splittingCap for the call tree split cap mentioned in capped_split warnings) and are documented in the resource " +
                AdvancedSettingsDoc.uri + ".",
            "properties" to mapOf(
                filterKey to mapOf(
                    "type" to "string",
                    "description" to "Comma-separated list of project packages to profile (e.g. 'com.example.app,org.service'). A wrong package silently excludes relevant code from the recording.",
                ),
                inlineAsyncTypesKey to mapOf(
                    "type" to "array",
                    "items" to mapOf("type" to "string", "enum" to InlineAsyncSupport.typeNames.values.toList()),
                    "description" to "Record async request tracking for the given types, one or more of ${InlineAsyncSupport.typeNames.values.joinToString(", ")}. " +
                        "Async executions are then inlined under their call sites in the call tree and hotspot datasets. " +
                        "Off by default because tracking adds overhead - enable when analyzing applications that hand work to thread pools, coroutines or event dispatch threads, " +
                        "or when check_status reports possibleInlineAsyncTypes after a previous recording.",
                ),
                methodCallRecordingTypeKey to mapOf(
                    "type" to "string",
                    "enum" to ProfilingModeLabels.names,
                    "description" to "How CPU method calls are recorded. " +
                        "'sampling' (default) takes periodic call stack samples: very low overhead that does not depend on the package filter, accurate times, but no invocation counts, and methods shorter than the sampling period or called rarely can be missed. " +
                        "'instrumentation' modifies the bytecode of profiled classes to track method entry and exit: the only mode with exact invocation counts (the count field in the performance datasets) and reliable timing of small, frequently called methods, and it makes allocation stack traces exact; the cost is high overhead and distorted CPU times in CPU-bound code, so it requires a package filter ($filterKey in this object) that restricts instrumentation to the relevant packages. " +
                        "'async_sampling' samples asynchronously without safepoint bias: the most accurate CPU times for highly multithreaded CPU-bound code, but only on macOS and Linux with a HotSpot JVM (otherwise the agent falls back to sampling), no wall clock times (threadStatus all has no effect) and no invocation counts. " +
                        "Use instrumentation when the analysis needs call counts, otherwise keep the default.",
                ),
                exceptionalMethodsKey to mapOf(
                    "type" to "array",
                    "items" to mapOf("type" to "string"),
                    "description" to "Methods whose slowest invocations are kept as separate, individually expandable nodes in performance.callTree (marked with exceptionalRun) instead of being merged into the average. " +
                        "Use after performance.outliers shows a method whose maxMicros deviates strongly from its avgMicros. " +
                        "Format: com.foo.Bar.method(long, java.lang.String), exactly as printed in the method field of performance.outliers; the argument list is required, use () for no parameters. " +
                        "Requires methodCallRecordingType 'instrumentation'. Not recorded for virtual threads.",
                ),
                probeConfigKey to mapOf(
                    "type" to "object",
                    "description" to "Probe-specific settings: a map of subsystem name to a map of attribute name to value, applied to the probe configuration of the recording. " +
                        "Examples: {\"jdbc\": {\"preparedStatementParameters\": true}} records prepared statement parameters in the jdbc hotspots, {\"http_server\": {\"split\": false}} disables URL call tree splitting " +
                        "of the HTTP server probe, {\"http_server\": {\"splitType\": \"script\", \"requestResolvers\": [\"...\"]}} splits the call tree by script-computed request names. " +
                        "Custom probes of the profiled application use the key \"custom:<fully qualified probe class name>\" with the attributes \"events\" (record individual events for the probe.events dataset) and " +
                        "\"injected\" (prepare_profiling and attach pass the probe discovery VM parameter), e.g. {\"custom:com.example.MyProbe\": {\"events\": true, \"injected\": true}} - unknown attributes of custom probes are errors. " +
                        "Script probes defined in '$scriptProbesKey' use the key \"script:<name>\" with the attribute \"events\". " +
                        "Attribute names and values are those of the ZendeNo session configuration, the reference with all attributes of all probes is the resource " + ProbeConfigResource.uri + ". " +
                        "Unknown attributes are silently ignored, the applied settings are reported as probeSettings in check_status.",
                    "additionalProperties" to mapOf("type" to "object"),
                ),
                splitMethodsKey to mapOf(
                    "type" to "array",
                    "items" to mapOf(
                        "type" to "object",
                        "properties" to mapOf(
                            "method" to mapOf("type" to "string", "description" to "The method below which the call tree is split, in the format com.foo.Bar.method(long, java.lang.String), with () for no parameters. The method does not have to match the package filter."),
                            "script" to mapOf("type" to "string", "description" to "Java code returning the split key string, or null to leave the invocation unsplit. " +
                                "Available parameters: scriptContext (com.zendeno.api.agent.ScriptContext, stores per-script state with putObject/getObject and putLong/getLong), " +
                                "clazz (the Class of the declaring class), currentObject (the instance the method is invoked on, null for static methods), param0, param1, ... (the declared method parameters in order). " +
                                "Parameters are statically typed when their class is on the compile classpath and Object otherwise - add application JARs with '$scriptClassPathKey' to get static typing."),
                        ),
                    ),
                    "description" to "Split the call tree below the given methods by a script-computed key: each distinct returned string gets its own subtree (type method_split in performance.callTree), " +
                        "for example to analyze request handling per message type. " +
                        "Example: [{\"method\": \"com.example.Handler.onMessage(javax.jms.Message)\", \"script\": \"return param0.getJMSType();\"}]. " +
                        "Works with any methodCallRecordingType. The script runs on every invocation of the method, so do not split extremely hot methods. " +
                        "The number of distinct keys per split location is capped ('splittingCap', see " + AdvancedSettingsDoc.uri + "), further keys are merged into a capped_split node. " +
                        "The script API is documented in the " + MethodScriptApiDoc.uri + " resource.",
                ),
                complexityMethodsKey to mapOf(
                    "type" to "array",
                    "items" to mapOf(
                        "type" to "object",
                        "properties" to mapOf(
                            "method" to mapOf("type" to "string", "description" to "The method whose scaling is measured, in the format com.foo.Bar.method(long, java.lang.String), with () for no parameters. The method does not have to match the package filter."),
                            "script" to mapOf("type" to "string", "description" to "Java code returning the input size of the invocation as a long, for example 'return param0.size();' for a collection parameter. Same environment as '$splitMethodsKey' scripts (scriptContext, clazz, currentObject, param0, param1, ...)."),
                        ),
                    ),
                    "description" to "Measure how the invocation time of the given methods scales with an input size computed per invocation by a script: the complexity.methods dataset then holds the recorded (input size, time) points and curve fits, answering questions like 'is this method O(n^2) in the payload size'. " +
                        "This is the second step after performance.hotspots has identified a suspicious method whose inputs vary in size - re-record with this setting pointing at that method. " +
                        "Example: [{\"method\": \"com.example.Service.process(java.util.List)\", \"script\": \"return param0.size();\"}]. " +
                        "Works with any methodCallRecordingType. Recording starts with the session and stops before the snapshot is saved; bound the measurement window with startRecording/stopRecording actions (\"complexity\": true) in triggers or attached_action. " +
                        "The script API is documented in the " + MethodScriptApiDoc.uri + " resource.",
                ),
                scriptProbesKey to mapOf(
                    "type" to "array",
                    "items" to mapOf(
                        "type" to "object",
                        "properties" to mapOf(
                            "name" to mapOf("type" to "string", "description" to "The probe name. The probe is recorded as subsystem 'script:<name>'."),
                            "description" to mapOf("type" to "string", "description" to "Optional explanation of the probe's purpose."),
                            "annotatePayloads" to mapOf("type" to "boolean", "description" to "Optional: annotate the CPU call tree with the payload strings. Default false."),
                            "methods" to mapOf("type" to "array", "items" to mapOf(
                                "type" to "object",
                                "properties" to mapOf(
                                    "method" to mapOf("type" to "string", "description" to "The intercepted method, in the format com.foo.Bar.method(long, java.lang.String), with () for no parameters. The method does not have to match the package filter."),
                                    "script" to mapOf("type" to "string", "description" to "Java code returning the payload string for the invocation, or null for no payload. Same environment as '$splitMethodsKey' scripts (scriptContext, clazz, currentObject, param0, param1, ...)."),
                                ),
                            )),
                        ),
                    ),
                    "description" to "Define script probes: lightweight probes declared as scripts, compiled by this server and pushed to the profiled JVM - no code, build or deployment in the profiled application, works on attach. " +
                        "Each probe intercepts the given methods, the script computes the payload string per invocation. Defining a script probe records it: it appears as subsystem 'script:<name>' with payload hot spots in performance.hotspots/callTree; " +
                        "individual events are recorded with '$probeConfigKey': {\"script:<name>\": {\"events\": true}}. " +
                        "Example: [{\"name\": \"Order processing\", \"methods\": [{\"method\": \"com.example.Shop.processOrder(int)\", \"script\": \"return \\\"order \\\" + param0;\"}]}]. " +
                        "Script probes cannot split the call tree, access return values or create control objects, custom event types or telemetries - for those write a custom probe, see " + CustomProbesDoc.uri + ". " +
                        "The script API is documented in the " + MethodScriptApiDoc.uri + " resource.",
                ),
                scriptClassPathKey to mapOf(
                    "type" to "array",
                    "items" to mapOf("type" to "string"),
                    "description" to "Additional compile classpath for all scripts in this object ('$splitMethodsKey', '$complexityMethodsKey' and script properties in '$probeConfigKey'): " +
                        "absolute paths to JAR files, to directories containing JAR files, or wildcard patterns like /path/to/lib/*.jar. " +
                        "Only needed when a script references classes beyond the JDK and the ZendeNo classes, typically application classes. " +
                        "Used for compilation on this machine only - at runtime the classes must be present in the profiled JVM, which is normally the case for application classes.",
                ),
            ) + SessionSetting.entries.associate { it.settingName to it.schema },
        )
    }
}
