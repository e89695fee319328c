/*
 * Turns the raw `triggers` tool parameter into validated Trigger values and then into profiler
 * trigger definitions and actions. parseTriggers walks the list and parseTrigger handles each
 * entry: it resolves the `on` kind through TriggerKind.parseKind, rejects keys that kind does not
 * accept, checks the kind's numeric or method parameters, parses every action with Action.parse
 * and refuses action types the event cannot take. createTrigger later uses non-null assertions on
 * exactly the parameters parseTrigger required for each kind. The companion helpers read the
 * recording start actions of methodInvocation triggers to derive recording kinds, monitor
 * recording and probe labels.
 */
package com.zendeno.frontend.mcp.config

import com.zendeno.core.triggers.TriggerAction
import com.zendeno.core.triggers.TriggerDefinition
import com.zendeno.core.triggers.TriggerTimeUnit
import com.zendeno.settings.triggers.specs.MethodTriggerKind
import com.zendeno.core.triggers.types.CallLimitType
import com.zendeno.core.triggers.types.CpuThresholdTrigger
import com.zendeno.core.triggers.types.HeapThresholdTrigger
import com.zendeno.core.triggers.types.MethodInvocationTrigger
import com.zendeno.core.triggers.types.TimerTrigger
import com.zendeno.frontend.mcp.support.MethodSpecs
import com.zendeno.frontend.mcp.support.ScriptConfig
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.checkNoUnknownKeys
import com.zendeno.frontend.mcp.support.integerSchema
import com.zendeno.frontend.mcp.support.stringSchema

/**
 * An entry of the `triggers` parameter: the event given by [kind] with its parameters and the [actions] that run
 * when it fires.
 *
 * [METHOD_INVOCATION] fires when a method is entered; a `waitForFinish` action splits the actions around the
 * method call.
 */
class Trigger(
    val kind: TriggerKind,
    val intervalSeconds: Int?,
    val offsetSeconds: Int?,
    val count: Int?,
    val percent: Int?,
    val method: String?,
    val actions: List<Action>,
) {

    /**
     * The event of a trigger with its `on` value and the parameter keys that it accepts.
     */
    enum class TriggerKind(val mcpName: String, val standalone: Boolean, val parameterKeys: Set<String>) {
        /**
         * parameterKeys plus `on` and `actions` is the complete key set parseTrigger allows for a
         * kind, so START and STOP entries may carry nothing but those two keys.
         */
        START("start", false, emptySet()),
        STOP("stop", false, emptySet()),
        /**
         * TIMER is the only kind with more than one parameter; of its three keys only
         * intervalSeconds is required by parseTrigger.
         */
        TIMER("timer", true, setOf(INTERVAL_SECONDS_KEY, OFFSET_SECONDS_KEY, COUNT_KEY)),
        HEAP_THRESHOLD("heapThreshold", true, setOf(PERCENT_KEY)),
        CPU_THRESHOLD("cpuThreshold", true, setOf(PERCENT_KEY)),
        METHOD_INVOCATION("methodInvocation", true, setOf(METHOD_KEY));

        /**
         * The enum initializers above can use the outer companion's keys because they are
         * compile-time constants.
         */
        companion object {
            fun parseKind(
                value: String,
                prefix: String,
            ): TriggerKind {
                // Matching is exact and case-sensitive, so "Timer" fails and the message lists
                // start, stop, timer, heapThreshold, cpuThreshold and methodInvocation.
                return entries.firstOrNull { it.mcpName == value }
                    ?: throw ToolException("$prefix has unknown 'on' value '$value' - valid values are ${entries.joinToString(", ") { it.mcpName }}")
            }
        }
    }

    /**
     * Builds the profiler trigger for a standalone (timer, threshold or method invocation) trigger.
     */
    fun createTrigger(): TriggerDefinition {
        // Only the four standalone kinds get a definition; START and STOP fall through to the
        // error branch with an IllegalStateException.
        val zendenoTrigger: TriggerDefinition = when (kind) {
            TriggerKind.TIMER -> TimerTrigger().apply {
                // The assertion holds after parseTrigger, which refuses a TIMER entry without a
                // positive intervalSeconds; a Trigger built directly without it throws
                // NullPointerException here.
                setPollingInterval(intervalSeconds!!)
                setPollingIntervalUnit(TriggerTimeUnit.SECONDS)
                // A missing offset means no initial delay; e.g. intervalSeconds 60, no offset and
                // count 3 give a 60 second polling interval, 0 second initial delay and a LIMITED
                // call limit of 3.
                setInitialDelay(offsetSeconds ?: 0)
                setInitialDelayUnit(TriggerTimeUnit.SECONDS)
                // Only a non-null count touches the call limit settings; without it they stay as
                // TimerTrigger sets them.
                count?.let {
                    setCallLimitType(CallLimitType.LIMITED)
                    setCallLimit(it)
                }
            }

            TriggerKind.HEAP_THRESHOLD -> HeapThresholdTrigger().apply {
                // percent is already limited to 1..100 by parseTrigger and is passed on unchanged
                // as the used heap limit.
                setUsedPercentLimit(percent!!)
            }

            TriggerKind.CPU_THRESHOLD -> CpuThresholdTrigger().apply {
                // Same 1..100 percent as the heap case, used here as the CPU limit.
                setCpuLimit(percent!!)
            }

            // parseTrigger only checked that method is non-blank, so the method string is first
            // interpreted as a method spec here, with "'triggers' entry" as the context for any
            // error.
            TriggerKind.METHOD_INVOCATION ->
                MethodInvocationTrigger(MethodSpecs.parseMethodSpec(method!!, "'triggers' entry"), emptyList())

            else -> error("$kind is not a standalone trigger")
        }
        // Inside apply, `actions` resolves to the definition's own action list, while
        // createActions comes from this Trigger; the converted actions are appended to that list.
        return zendenoTrigger.apply { actions.addAll(createActions()) }
    }

    /**
     * The profiler actions created from all actions of this trigger.
     */
    fun createActions(): List<TriggerAction> =
        actions.flatMap { it.toActions(describe()) }

    /**
     * A short description of the trigger event that is passed to the created actions.
     */
    fun describe(): String = when (this.kind) {
        // The description is derived only from the kind and its parameters; e.g. a heap trigger
        // with percent 80 gives "heap 80%" and timer, start and stop give their `on` names.
        TriggerKind.HEAP_THRESHOLD -> "heap $percent%"
        TriggerKind.CPU_THRESHOLD -> "cpu $percent%"
        // A method trigger is described by its raw method string as the user wrote it, such as
        // "com.foo.Bar.run()".
        TriggerKind.METHOD_INVOCATION -> method ?: kind.mcpName
        else -> kind.mcpName
    }

    /**
     * The keys below are shared by the parser, the enum's parameter sets and SCHEMA, so renaming
     * one changes all three.
     */
    companion object {
        const val TRIGGERS_KEY = "triggers"
        const val ON_KEY = "on"
        const val ACTIONS_KEY = "actions"
        const val INTERVAL_SECONDS_KEY = "intervalSeconds"
        const val OFFSET_SECONDS_KEY = "offsetSeconds"
        const val COUNT_KEY = "count"
        const val PERCENT_KEY = "percent"
        const val METHOD_KEY = "method"
        /**
         * Built once when the companion initializes; the `on` enum comes from TriggerKind.entries
         * so it lists the same names parseKind accepts, and each action item merges Action's type
         * schema with its parameter schemas. The schema lists every parameter key for all kinds;
         * the per-kind restriction and ranges are enforced only by parseTrigger.
         */
        val SCHEMA: Map<String, Any> =
            mapOf(
                "type" to "array",
                "description" to (
                    "Actions executed automatically when an event occurs during the recording. " +
                        "Use them for conditions that interactive tool calls cannot catch: recordings from JVM start, " +
                        "long-running sessions and transient states like heap spikes, or work scoped to a method with 'methodInvocation'. " +
                        "MBean snapshots and heap dumps captured by triggers become part of the session snapshot and are queried like manually captured ones. " +
                        "Example: {\"on\": \"timer\", \"intervalSeconds\": 60, \"actions\": [{\"type\": \"mbeanSnapshot\"}]}"
                    ),
                "items" to mapOf(
                    "type" to "object",
                    "properties" to mapOf(
                        ON_KEY to mapOf(
                            "type" to "string",
                            "enum" to TriggerKind.entries.map { it.mcpName },
                            "description" to (
                                "When the actions run: 'start' when the recording starts (after the optional delay for prepare_profiling, right after attaching for attach), " +
                                    "'stop' when the recording stops (JVM exit, maximumDuration or check_status with stopRecording for prepare_profiling, " +
                                    "check_status with stopRecording for attach), 'timer' periodically, 'heapThreshold' when the used heap stays above 'percent' of the maximum heap, " +
                                    "'cpuThreshold' when the CPU usage stays above 'percent'. Threshold triggers fire at most about once a minute while the condition holds. " +
                                    "'methodInvocation' fires when the method given in 'method' is entered; with 'waitForFinish' in the actions, " +
                                    "the actions before it run on method entry and the actions after it on method exit. " +
                                    "A subsystem started by a method trigger is not started automatically at recording start, so the trigger defines the recording scope."
                                ),
                        ),
                        INTERVAL_SECONDS_KEY to integerSchema("Required for 'on': 'timer': the period in seconds."),
                        OFFSET_SECONDS_KEY to integerSchema(
                            "Optional for 'on': 'timer': delay of the first fire in seconds. Default 0. With a 0 offset the " +
                                "first fire can land before the application has registered its MBeans or reached its working state, a small offset like 1 avoids a mostly empty first capture."
                        ),
                        COUNT_KEY to integerSchema("Optional for 'on': 'timer': fire at most this many times. Default unlimited."),
                        PERCENT_KEY to integerSchema(
                            "Required for 'heapThreshold' and 'cpuThreshold': the threshold in percent. " +
                                "Choose a high value such as 80, the actions fire every time the condition holds."
                        ),
                        METHOD_KEY to stringSchema(
                            "Required for 'on': 'methodInvocation': the method in the format com.foo.Bar.method(long, java.lang.String) " +
                                "as printed by the performance.outliers dataset; the argument list is required, use () for no parameters. " +
                                "Method triggers instrument only the named method and work with any method call recording type, including the default sampling. " +
                                "Recursive calls fire only once per outermost invocation."
                        ),
                        ACTIONS_KEY to mapOf(
                            "type" to "array",
                            "description" to "The actions to run when the event fires, in order.",
                            "items" to mapOf(
                                "type" to "object",
                                "properties" to mapOf(
                                    "type" to Action.triggerTypeSchema,
                                ) + Action.parameterSchemas,
                                "required" to listOf("type"),
                            ),
                        ),
                    ),
                    "required" to listOf(ON_KEY, ACTIONS_KEY),
                ),
            )

        /**
         * An omitted parameter yields null, a non-array or an empty array is an error, and entries
         * are parsed in order so the first invalid entry throws and stops the whole parse.
         */
        fun parseTriggers(
            value: Any?,
            scriptConfigs: List<ScriptConfig>? = null,
        ): List<Trigger>? {
            // A safe cast, so a map or string value becomes null here and is then told apart from
            // a truly absent value.
            val entries = value as? List<*>
            if (entries == null) {
                if (value != null) throw ToolException("'triggers' must be an array")
                return null
            }
            if (entries.isEmpty()) {
                throw ToolException(
                    "'triggers' must not be empty - omit it to record without automatic actions",
                )
            }
            // The 0-based index is passed on so parseTrigger can report entries 1-based.
            return entries.mapIndexed { index, entry -> parseTrigger(entry, index, scriptConfigs) }
        }

        /**
         * The `methodInvocation` triggers in [triggers], none for `null`.
         */
        fun filterMethodTriggers(triggers: List<Trigger>?): List<Trigger> =
            (triggers ?: emptyList()).filter { it.kind == TriggerKind.METHOD_INVOCATION }

        /**
         * The recording start actions of all `methodInvocation` triggers, in order of appearance.
         */
        fun collectRecordActions(triggers: List<Trigger>?): List<Action.RecordingAction> =
            filterMethodTriggers(triggers).flatMap { it.actions }.filterIsInstance<Action.RecordingAction>().filter { it.isRecordingStart }

        /**
         * The method trigger recording kinds (CPU, allocations, complexity) enabled by the recording start actions
         * of the `methodInvocation` triggers.
         */
        fun collectRecordingKinds(triggers: List<Trigger>?): Set<MethodTriggerKind> =
            buildSet {
                // A set, so two start actions that both enable CPU still give a single CPU entry.
                for (action in collectRecordActions(triggers)) {
                    if (action.isCpu) add(MethodTriggerKind.CPU)
                    if (action.isAllocations) add(MethodTriggerKind.ALLOCATIONS)
                    if (action.isComplexity) add(MethodTriggerKind.COMPLEXITY)
                }
            }

        /**
         * Whether any recording start action of the `methodInvocation` triggers records monitors.
         */
        fun startsMonitorRecording(triggers: List<Trigger>?): Boolean = collectRecordActions(triggers).any { it.isMonitors }

        /**
         * The probe labels requested by the recording start actions of the `methodInvocation` triggers.
         */
        fun collectProbeLabels(triggers: List<Trigger>?): Set<String> =
            buildSet {
                for (action in collectRecordActions(triggers)) {
                    // Probes without a label are skipped, and the same label requested by several
                    // actions is kept once.
                    action.probes.mapNotNull { it.label }.forEach { add(it) }
                }
            }

        private fun parseTrigger(
            value: Any?,
            index: Int,
            scriptConfigs: List<ScriptConfig>?,
        ): Trigger {
            // E.g. index 0 gives "'triggers' entry 1", which prefixes every message about this
            // entry and its actions.
            val prefix = "'triggers' entry ${index + 1}"
            val fields = value as? Map<*, *> ?: throw ToolException("$prefix must be an object")
            // The value goes through toString, so a non-string such as a number is compared by its
            // text and then rejected by parseKind.
            val kindName =
                fields[ON_KEY]?.toString() ?: throw ToolException(
                "$prefix has no 'on' - valid values are ${
                    TriggerKind.entries.joinToString(", ") { it.mcpName }
                }",
            )
            val kind = TriggerKind.parseKind(kindName, prefix)
            // The key check comes before any value is read, so e.g. `percent` on a timer entry is
            // refused rather than silently ignored.
            fields.checkNoUnknownKeys(setOf(ON_KEY, ACTIONS_KEY) + kind.parameterKeys, prefix, kind.mcpName)

            val intervalSeconds = fields.readInteger(INTERVAL_SECONDS_KEY)
            val percent = fields.readInteger(PERCENT_KEY)
            // A blank method counts as missing, so "  " leads to the same error as an absent
            // method key.
            val method = fields[METHOD_KEY]?.toString()?.takeUnless { it.isBlank() }
            when (kind) {
                TriggerKind.TIMER -> {
                    // Zero or negative intervals are refused; count must be at least 1 and offset
                    // at least 0, so an offset of 0 is allowed.
                    if (intervalSeconds == null || intervalSeconds <= 0) {
                        throw ToolException("$prefix: 'timer' requires a positive 'intervalSeconds'")
                    }
                    fields.readInteger(COUNT_KEY)?.let { count ->
                        if (count <= 0) throw ToolException("$prefix: '${COUNT_KEY}' must be positive")
                    }
                    fields.readInteger(OFFSET_SECONDS_KEY)?.let { offset ->
                        if (offset < 0) throw ToolException("$prefix: '${OFFSET_SECONDS_KEY}' must not be negative")
                    }
                }

                TriggerKind.HEAP_THRESHOLD, TriggerKind.CPU_THRESHOLD -> {
                    // Both ends are inclusive: 1 and 100 pass, 0 and 101 are refused.
                    if (percent == null || percent !in 1..100) {
                        throw ToolException("$prefix: '${kind.mcpName}' requires 'percent' between 1 and 100")
                    }
                }

                TriggerKind.METHOD_INVOCATION -> {
                    if (method == null) {
                        throw ToolException("$prefix: 'methodInvocation' requires 'method' - use the format com.foo.Bar.method(long, java.lang.String)")
                    }
                }

                else -> {}
            }
            // A missing `actions` key and a non-array value give the same message.
            val actionEntries = fields[ACTIONS_KEY] as? List<*>
                ?: throw ToolException("$prefix has no 'actions' array")
            if (actionEntries.isEmpty()) throw ToolException("$prefix: 'actions' must not be empty")
            // Actions are parsed in TRIGGER scope with labels like "'triggers' entry 2 action 3",
            // keeping their order for execution.
            val parsedActions = actionEntries.mapIndexed { actionIndex, entry ->
                Action.parse(entry, Action.ExecutionScope.TRIGGER, "$prefix action ${actionIndex + 1}", scriptConfigs)
            }
            // Only the start event refuses heap dumps; a heap dump on stop, timer or threshold
            // events passes this check.
            if (kind == TriggerKind.START && parsedActions.any { it is Action.HeapDumpAction }) {
                throw ToolException(
                    "$prefix: a 'heapDump' action on 'start' captures the nearly empty startup heap - use 'markHeap' on 'start' and 'heapDump' on a later event instead",
                )
            }
            // waitForFinish splits actions around a method call, which only a methodInvocation
            // trigger has.
            if (kind != TriggerKind.METHOD_INVOCATION && parsedActions.any { it is Action.WaitForFinishAction }) {
                throw ToolException("$prefix: 'waitForFinish' is only valid for 'methodInvocation' triggers")
            }
            if (kind == TriggerKind.START || kind == TriggerKind.STOP) {
                // Recording and sleep actions stay allowed for timer, threshold and
                // methodInvocation triggers.
                if (parsedActions.any { it is Action.RecordingAction || it is Action.SleepAction }) {
                    throw ToolException(
                        "$prefix: recording and sleep actions are not supported for 'start' and 'stop' events - the server already controls recording there, use them with 'methodInvocation', 'timer' or threshold triggers",
                    )
                }
            }
            // offsetSeconds and count are read again here; their ranges were checked only in the
            // TIMER branch, and checkNoUnknownKeys already refused these keys for every other
            // kind.
            return Trigger(
                kind = kind,
                intervalSeconds = intervalSeconds,
                offsetSeconds = fields.readInteger(OFFSET_SECONDS_KEY),
                count = fields.readInteger(COUNT_KEY),
                percent = percent,
                method = method,
                actions = parsedActions,
            )
        }
    }
}
