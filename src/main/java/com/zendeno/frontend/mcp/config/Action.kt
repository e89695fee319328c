/*
 * Turns JSON action descriptions from tool arguments into typed Action values, and those into core
 * trigger actions. ActionParser.parse checks that the argument is an object, that its 'type' is
 * allowed in the given ExecutionScope, and that it carries only the keys allowedKeys lists for
 * that type, then builds one Action implementation. Later, each Action's toActions expands into
 * one or more TriggerAction objects and uses the execution set name as the default label. The same
 * name lists feed the published JSON schemas, so allActions, liveActions, allowedKeys and the
 * branches of parse must agree on every type name.
 */
package com.zendeno.frontend.mcp.config

import com.zendeno.core.triggers.TriggerTimeUnit as TimeUnitKind
import com.zendeno.core.triggers.TriggerAction
import com.zendeno.core.triggers.actions.HeapDumpTriggerAction
import com.zendeno.core.triggers.actions.MBeanSnapshotTriggerAction
import com.zendeno.core.triggers.actions.MarkHeapTriggerAction
import com.zendeno.settings.triggers.specs.MethodTriggerKind
import com.zendeno.core.triggers.actions.MonitorDumpTriggerAction
import com.zendeno.core.triggers.actions.SleepTriggerAction
import com.zendeno.core.triggers.actions.StartMonitorRecordingTriggerAction
import com.zendeno.core.triggers.actions.StartProbeRecordingTriggerAction
import com.zendeno.core.triggers.actions.StartRecordingTriggerAction
import com.zendeno.core.triggers.actions.StopMonitorRecordingTriggerAction
import com.zendeno.core.triggers.actions.StopProbeRecordingTriggerAction
import com.zendeno.core.triggers.actions.StopRecordingTriggerAction
import com.zendeno.core.triggers.actions.ThreadDumpTriggerAction
import com.zendeno.core.triggers.actions.WaitForFinishTriggerAction
import com.zendeno.frontend.mcp.support.ScriptConfig
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.booleanSchema
import com.zendeno.frontend.mcp.support.checkNoUnknownKeys
import com.zendeno.frontend.mcp.support.integerSchema
import com.zendeno.frontend.mcp.support.stringSchema
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

/**
 * Each implementation holds the already validated settings of one parsed action, and toActions
 * turns them into core trigger actions on demand, so parse is the only place that rejects bad
 * input.
 */
sealed interface Action {

    /**
     * One class serves both startRecording and stopRecording, with isRecordingStart choosing the
     * direction. The instances come from parse, which guarantees that at least one flag is set or
     * probes is non-empty, and that every probe has a non-null label.
     */
    class RecordingAction(val isRecordingStart: Boolean, val isCpu: Boolean, val isAllocations: Boolean, val isMonitors: Boolean,
        val probes: List<Subsystem>, val isComplexity: Boolean) : Action {

        /**
         * Emits at most one method-recording action, then at most one monitor action, then one
         * action per probe, in that order. For example, start with cpu and monitors set and probes
         * [jdbc] yields StartRecordingTriggerAction({CPU}, {}),
         * StartMonitorRecordingTriggerAction() and a StartProbeRecordingTriggerAction for jdbc's
         * label.
         */
        override fun toActions(executionSetName: String): List<TriggerAction> = buildList {
            // CPU, allocation and complexity share a single start or stop action carrying the
            // selected kinds. An empty set means none of them was requested.
            val cpuAllocationEvents = buildSet<MethodTriggerKind> {
                if (isCpu) add(MethodTriggerKind.CPU)
                if (isAllocations) add(MethodTriggerKind.ALLOCATIONS)
                if (isComplexity) add(MethodTriggerKind.COMPLEXITY)
            }
            // No method-recording action is added when only monitors or probes were selected.
            if (cpuAllocationEvents.isNotEmpty()) {
                add(if (isRecordingStart) StartRecordingTriggerAction(cpuAllocationEvents, emptySet()) else StopRecordingTriggerAction(cpuAllocationEvents))
            }

            // Monitor recording is controlled by its own start and stop actions rather than a kind
            // in the set above.
            if (isMonitors) add(if (isRecordingStart) StartMonitorRecordingTriggerAction() else StopMonitorRecordingTriggerAction())

            for (probe in probes) {
                // The non-null assertion relies on parse rejecting any resolved probe whose label
                // is null.
                val probeTriggerName = probe.label!!
                // The record-events flag only matters when starting. It falls back to false when
                // the subsystem has no probe or that probe yields no agent probe.
                add(if (isRecordingStart) StartProbeRecordingTriggerAction(probeTriggerName, probe.probe?.getAgentProbe()?.isRecordEvents() ?: false) else StopProbeRecordingTriggerAction(probeTriggerName))
            }
        }

    }

    /**
     * A null label means the label falls back to the execution set name when converted.
     */
    class ThreadDumpAction(val includeVirtualThreads: Boolean, val label: String?) : Action {

        /**
         * The return type is narrowed to the concrete action type, which List's covariance allows
         * while still satisfying the interface.
         */
        override fun toActions(executionSetName: String): List<ThreadDumpTriggerAction> {
            val action = ThreadDumpTriggerAction()
            action.setIncludeVirtualThreads(includeVirtualThreads)
            action.setLabel(label ?: executionSetName)
            return listOf(action)
        }

    }

    class HeapDumpAction(val fullGc: Boolean) : Action {

        /**
         * parse sets fullGc to true unless the JSON carries an explicit value.
         */
        override fun toActions(executionSetName: String): List<HeapDumpTriggerAction> {
            val action = HeapDumpTriggerAction()
            action.setFullGc(fullGc)
            return listOf(action)
        }

    }

    /**
     * LIVE limits parse to liveActions; TRIGGER permits every entry of allActions.
     */
    enum class ExecutionScope {
        LIVE, TRIGGER
    }

    /**
     * filter has already passed validateFilter in parse, and blank filters and labels arrive as
     * null.
     */
    class MbeanSnapshotAction(val filter: String?, val label: String?) : Action {

        override fun toActions(executionSetName: String): List<MBeanSnapshotTriggerAction> {
            val action = MBeanSnapshotTriggerAction()
            // Without a filter the setter is not called, so the trigger action keeps its own
            // default.
            if (filter != null) action.setFilter(filter)
            action.setLabel(label ?: executionSetName)
            return listOf(action)
        }

    }

    /**
     * parse only constructs this with a positive number of seconds, and the time unit is always
     * fixed to seconds.
     */
    class SleepAction(val seconds: Int) : Action {

        override fun toActions(executionSetName: String): List<SleepTriggerAction> {
            val action = SleepTriggerAction()
            action.setDuration(seconds)
            action.setTimeUnit(TimeUnitKind.SECONDS)
            return listOf(action)
        }

    }

    /**
     * This action and the two below carry no settings, so they are singletons. Each call still
     * creates a fresh trigger action instance.
     */
    object MarkHeapAction : Action {

        override fun toActions(executionSetName: String): List<TriggerAction> = listOf(MarkHeapTriggerAction())

    }

    object MonitorDumpAction : Action {

        override fun toActions(executionSetName: String): List<TriggerAction> = listOf(MonitorDumpTriggerAction())

    }

    /**
     * Only reachable in TRIGGER scope, because liveActions does not contain waitForFinish.
     */
    object WaitForFinishAction : Action {

        override fun toActions(executionSetName: String): List<TriggerAction> = listOf(WaitForFinishTriggerAction())

    }

    /**
     * executionSetName serves as the fallback label for actions that support a label and is
     * ignored by the others.
     */
    fun toActions(executionSetName: String) : List<TriggerAction>

    // Parses actions from JSON arguments and provides their schemas.
    companion object ActionParser {

        // JSON keys and action type names
        const val TYPE = "type"
        const val FILTER = "filter"
        const val LABEL = "label"
        const val FULL_GC = "fullGc"
        const val INCLUDE_VIRTUAL_THREADS = "includeVirtualThreads"
        const val CPU = "cpu"
        const val ALLOCATIONS = "allocations"
        const val MONITORS = "monitors"
        const val PROBES = "probes"
        const val COMPLEXITY = "complexity"
        const val SECONDS = "seconds"
        const val MBEAN_SNAPSHOT = "mbeanSnapshot"
        const val HEAP_DUMP = "heapDump"
        const val THREAD_DUMP = "threadDump"
        const val MONITOR_DUMP = "monitorDump"
        const val MARK_HEAP = "markHeap"
        const val START_RECORDING = "startRecording"
        const val STOP_RECORDING = "stopRecording"
        const val WAIT_FOR_FINISH = "waitForFinish"
        const val SLEEP = "sleep"

        // Trigger scope allows every action. This list feeds the schema enum and the error
        // messages, so it has to match the constants above, allowedKeys and the branches of
        // parse.
        val allActions = listOf("mbeanSnapshot", "heapDump", "threadDump", "monitorDump", "markHeap", "startRecording", "stopRecording",
                "waitForFinish", "sleep")

        // Omits waitForFinish and sleep, and lists names in a different order than allActions.
        // That order shows up in the live schema enum and in the error messages for LIVE scope.
        val liveActions = listOf("threadDump", "monitorDump", "markHeap", "mbeanSnapshot", "heapDump", "startRecording", "stopRecording")

        // Used both in the schema descriptions and in the error parse raises when a recording
        // action selects nothing, so it must list the same keys parse reads.
        private const val recordingFlagsHint = "'cpu', 'allocations', 'monitors', 'probes', 'complexity'"

        // One shared schema entry per key, covering every type. Which types accept a key is stated
        // only in its description text; the actual enforcement is allowedKeys plus the reads in
        // parse.
        val parameterSchemas = mapOf(
                "filter" to stringSchema("Optional for 'mbeanSnapshot': regular expression matched against the domain and each property value of the MBean object names: \"java.lang|com.mycompany.*\" captures all MBeans in those domains, \"Memory\" the java.lang:type=Memory MBean. Without a filter all MBeans are captured, the right choice for exploration."),
                "label" to stringSchema("Optional for 'mbeanSnapshot' and 'threadDump': label shown in the mbean.snapshots resp. threads.dumps dataset. In triggers the default is a name derived from the event."),
                "fullGc" to booleanSchema("Optional for 'heapDump': run a full GC before the dump so only live objects are captured. Default true."),
                "includeVirtualThreads" to booleanSchema("Optional for 'threadDump': take a virtual thread dump that includes all virtual threads and the thread container hierarchy in addition to the platform threads. Default false (platform threads only). Virtual threads require JDK 21+."),
                "cpu" to booleanSchema("Optional for 'startRecording'/'stopRecording': include CPU recording."),
                "allocations" to booleanSchema("Optional for 'startRecording'/'stopRecording': include allocation recording."),
                "monitors" to booleanSchema("Optional for 'startRecording'/'stopRecording': include monitor recording."),
                "complexity" to booleanSchema("Optional for 'startRecording'/'stopRecording': include complexity recording - " +
                        "requires recordingConfig.advanced.complexityMethods in the same session. Use it to bound the " +
                        "measurement window, for example scoped to a method with a methodInvocation trigger, or to exclude a warmup phase."),
                "probes" to mapOf(
                        "type" to "array",
                        "items" to mapOf("type" to "string"),
                        "description" to "Optional for 'startRecording'/'stopRecording': probe names to start or stop, " +
                                "e.g. [\"jdbc\"], \"custom:<fully qualified probe class name>\" for custom probes of " +
                                "the profiled application, or \"script:<name>\" for a script probe defined in recordingConfig.advanced.scriptProbes."),
                "seconds" to integerSchema("Required for 'sleep': the wait time in seconds."))

        // Schema for the type field in trigger configurations; its enum is allActions, so adding a
        // type there changes what clients are offered.
        val triggerTypeSchema = mapOf(
                "type" to "string",
                "enum" to allActions,
                "description" to ("'mbeanSnapshot': capture the current JMX MBean attribute values into the session snapshot (mbean.snapshots dataset). " +
                        "'heapDump': take a heap dump that becomes part of the session snapshot (heap.* datasets) - expensive, use it with rare events like 'stop' or a high 'heapThreshold', not with 'timer' or 'start'. " +
                        "'threadDump': take a thread dump that becomes part of the session snapshot (threads.dumps dataset) - cheap, suitable for 'timer' and threshold triggers. " +
                        "'monitorDump': capture the currently held and waited-on monitors with the involved threads and stack traces (monitor.current dataset) - only the latest dump is kept, repeated fires overwrite it, so prefer events like 'stop' or thresholds over 'timer'. " +
                        "'markHeap': mark all current heap objects as old, so a heap dump taken later distinguishes objects allocated afterwards (generation 'new' in the heap.* datasets). " +
                        "'startRecording'/'stopRecording': start or stop recording of subsystems, at least one of $recordingFlagsHint is required. " +
                        "'waitForFinish': only for 'methodInvocation', splits the actions into on-entry and on-exit. " +
                        "'sleep': wait, delays the following actions.")
        )

        // Schema for the type field of live execution; its enum is liveActions, which excludes the
        // timing-only actions.
        val liveTypeSchema = mapOf(
                "type" to "string",
                "enum" to liveActions,
                "description" to ("The action to perform on the attached JVM. " +
                        "'threadDump': the current state and stack trace of every thread, grouped like in the ZendeNo thread dumps view - use it when the app is slow but CPU usage is low, and take two dumps to find threads stuck at the same stack trace. " +
                        "'monitorDump': the currently held and waited-on monitors with the involved threads and stack traces, plus deadlock detection over the current wait/own graph - deadlocks never appear in recorded monitor history because deadlocked events never finish, this dump is the way to find them, and no monitor recording is needed for it; attach-mode dumps show java.util.concurrent locks only, not intrinsic (synchronized) monitors. " +
                        "'markHeap': mark all current heap objects as old, objects allocated afterwards count as new in heap dumps taken later in this session (generation argument of the heap datasets) - use it to bracket an operation of interest. " +
                        "'mbeanSnapshot': capture the current JMX MBean attribute values into the session snapshot, for exploration usually unfiltered. " +
                        "'heapDump': take a heap dump that becomes part of the session snapshot while the recording keeps running - expensive on large heaps, use create_heap_dump instead to stop the recording and analyze the heap immediately. " +
                        "'startRecording'/'stopRecording': start or stop the recording of subsystems in this session, at least one of $recordingFlagsHint is required - this does not end the session, use check_status with stopRecording for that. " +
                        "Dumps and snapshots taken by these actions become part of the session snapshot and are served " +
                        "by the threads.dumps, monitor.current, mbean.snapshots and heap.* datasets after the recording is stopped. " +
                        "For captures at events or from JVM start, configure actions with the same names in recordingConfig.triggers of attach or prepare_profiling.")
        )

        // Any scope other than LIVE gets the full list.
        fun actionsFor(executionScope: ExecutionScope): List<String> =
                if (executionScope == ExecutionScope.LIVE) liveActions else allActions

        // The set of keys a type may carry: it goes to
        // checkNoUnknownKeys, and parse treats filter, label, fullGc and probes as optional. The
        // else branch serves 'sleep', because parse rejects unknown types before calling this.
        fun allowedKeys(type: String): Set<String> = when (type) {
            "mbeanSnapshot" -> setOf("type", "filter", "label")
            "threadDump" -> setOf("type", "includeVirtualThreads", "label")
            "heapDump" -> setOf("type", "fullGc")
            "markHeap" -> setOf("type")
            "monitorDump" -> setOf("type")
            "startRecording", "stopRecording" -> setOf("type", CPU, ALLOCATIONS, MONITORS, PROBES, COMPLEXITY)
            "waitForFinish" -> setOf("type")
            else -> setOf("type", "seconds")
        }

        // Validation runs in a fixed order: object check, type presence and scope, unknown keys,
        // then the per-type values. Every failure is reported as a ToolException whose message
        // starts with context. scriptProbes is only consulted when resolving probe names for
        // recording actions.
        fun parse(json: Any?, executionScope: ExecutionScope, context: String, scriptProbes: List<ScriptConfig>? = null): Action {
            val allowedActions = actionsFor(executionScope)

            // A JSON array, string or null is rejected here before any key lookup.
            if (json !is Map<*, *>) throw ToolException("$context must be an object")

            // The value is converted with toString, so a non-string type such as a number passes
            // this line and then fails the membership check below. A missing or null type gets the
            // message listing valid values.
            val type = json["type"]?.toString() ?: throw ToolException("$context has no 'type' - valid values are ${allowedActions.joinToString(", ")}")
            // Separates names that exist but are not allowed in this scope from names that are
            // unknown altogether. For example, 'sleep' in LIVE scope reports that it is only
            // available in recordingConfig.triggers.
            if (type !in allowedActions) {
                if (type in allActions) {
                    val hint = if (executionScope == ExecutionScope.LIVE) "in recordingConfig.triggers" else "for live execution"
                    throw ToolException("$context: '$type' is only available $hint - valid values here are ${allowedActions.joinToString(", ")}")
                }

                throw ToolException("$context has unknown 'type' '$type' - valid values are ${allowedActions.joinToString(", ")}")
            }

            // Runs only after the type is known to be valid, because allowedKeys maps any
            // unrecognised type to the sleep key set.
            json.checkNoUnknownKeys(allowedKeys(type), context, type)

            when (type) {
                "mbeanSnapshot" -> {
                    // A blank filter counts as absent, so "" captures all MBeans instead of
                    // compiling as an empty pattern.
                    val filter = json["filter"]?.toString()?.takeIf { it.isNotBlank() }
                    if (filter != null) validateFilter(filter, context)
                    val label = json["label"]?.toString()?.takeIf { it.isNotBlank() }
                    return MbeanSnapshotAction(filter, label)
                }
                "heapDump" ->
                    return HeapDumpAction(!json.containsKey("fullGc") || json.readBoolean("fullGc"))
                "threadDump" -> {
                    val includeVirtualThreads = json.readBoolean("includeVirtualThreads")
                    val label = json["label"]?.toString()?.takeIf { it.isNotBlank() }
                    return ThreadDumpAction(includeVirtualThreads, label)
                }
                "markHeap" -> return MarkHeapAction
                "sleep" -> {
                    val seconds = json.readInteger("seconds")
                    // Rejects a missing value as well as zero and negatives. For example, seconds
                    // 0 fails, while seconds 5 yields SleepAction(5).
                    if (seconds == null || seconds <= 0) throw ToolException("$context: 'sleep' requires a positive 'seconds'")
                    return SleepAction(seconds)
                }
                "monitorDump" -> return MonitorDumpAction
                "startRecording", "stopRecording" -> {
                    val cpu = json.readBoolean(CPU)
                    val allocations = json.readBoolean(ALLOCATIONS)
                    val monitors = json.readBoolean(MONITORS)
                    val probes = mutableListOf<Subsystem>()
                    // A missing probes key is treated as an empty list. Each name is resolved
                    // against the built-in subsystems and the given script probes.
                    for (probeName in RecordingConfig.readStringList(json, PROBES) ?: emptyList()) {
                        val probe = Subsystem.resolveScript(probeName, scriptProbes)
                        // Rejecting a null label here is what makes the non-null assertion in
                        // RecordingAction.toActions hold. Unknown probes fail before the
                        // empty-selection check below.
                        if (probe == null || probe.label == null) {
                            // The extra hint is added only for names with the script: prefix,
                            // pointing to where script probes are defined.
                            throw ToolException("$context: unknown probe '$probeName' in '$PROBES' - valid values are ${Subsystem.describeOptions(true, scriptProbes)}" +
                                    if (probeName.startsWith("script:")) " - define script probes in 'advanced.scriptProbes' of this recording config" else "")
                        }
                        probes.add(probe)
                    }
                    val complexity = json.readBoolean(COMPLEXITY)

                    // The JSON must select at least one thing. For example, {type: startRecording,
                    // cpu: false} fails here.
                    if (!cpu && !allocations && !monitors && probes.isEmpty() && !complexity)
                        throw ToolException("$context: '$type' requires at least one of $recordingFlagsHint")

                    val isStart = type == "startRecording"
                    return RecordingAction(isStart, cpu, allocations, monitors, probes, complexity)
                }
                "waitForFinish" -> return WaitForFinishAction
                else -> {}
            }

            return WaitForFinishAction
        }

        // Compiles the pattern only to check its syntax and discards the result. A
        // PatternSyntaxException is turned into a ToolException carrying the pattern error
        // description and the context.
        private fun validateFilter(filter: String, context: String) {
            try {
                Pattern.compile(filter)
            } catch (e: PatternSyntaxException) {
                throw ToolException("$context: invalid filter regular expression: ${e.description}")
            }
        }
    }

}
