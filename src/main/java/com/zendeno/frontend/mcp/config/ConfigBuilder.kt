package com.zendeno.frontend.mcp.config

import com.zendeno.attach.AgentPaths
import com.zendeno.config.DefaultFilters
import com.zendeno.settings.ProbeConfig
import com.zendeno.config.filters.FilterEntry
import com.zendeno.config.filters.FilterType
import com.zendeno.core.triggers.TriggerAction
import com.zendeno.core.settings.recording.RecordingType
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.CompileErrors.formatMessage
import com.zendeno.frontend.mcp.support.ScriptConfig
import com.zendeno.frontend.mcp.support.SourceTarget
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.ToolException

/**
 * Converts tool-input configuration ([RecordingConfig]) into a [ProbeConfig].
 */
object ConfigBuilder {

    /**
     * True if the resolved configuration has probe targets at all. Default mode
     * always counts; otherwise at least one [Subsystem] with a selected probe
     * class or a custom probe class counts, or configured script probes.
     */
    fun hasUsableSources(config: RecordingConfig?): Boolean {
        val subsystems = config?.subsystems ?: Subsystem.DEFAULTS
        // The default subsystem alone makes the sources usable, whether or not it has a probe.
        if (Subsystem.CPU in subsystems) return true
        if (subsystems.any { it.probe != null || it.isCustom }) return true
        // A script probe list that is given counts even when it is empty. Only null does not
        // count.
        return config?.advanced?.scriptProbes != null
    }

    /**
     * All configured probe targets: selected subsystem probes and custom probe
     * classes plus ad-hoc script probes, as uniform [Subsystem] entries.
     */
    fun collectEntries(config: RecordingConfig?): List<Subsystem> {
        val subsystems = config?.subsystems ?: Subsystem.DEFAULTS
        val entries = subsystems.filter { it.probe != null || it.isCustom }
        // A missing script probe list adds no entries.
        val script = config?.advanced?.scriptProbes.orEmpty().map { Subsystem.scriptSubsystem(it.name, it.scriptId) }
        return entries + script
    }

    /**
     * Sorted keys of the probe settings that resolve to a subsystem which is not
     * among the entries of [collectEntries].
     */
    fun unmatchedProbeConfigKeys(config: RecordingConfig?): List<String> {
        val advanced = config?.advanced ?: return emptyList()
        val probeConfig = advanced.probeConfig ?: return emptyList()
        val selectedIds = collectEntries(config).toSet()
        val scriptProbes = advanced.scriptProbes
        // Keys that resolve to no subsystem are dropped, not reported.
        return probeConfig.keys.filter { key ->
            val subsystem = Subsystem.resolveScript(key, scriptProbes)
            subsystem != null && !selectedIds.contains(subsystem)
        }.sorted()
    }

    /**
     * Builds the [ProbeConfig] from the resolved configuration. The scripts are
     * compiled when probe methods, script probes or probe settings were applied.
     */
    fun buildConfig(config: RecordingConfig?): ProbeConfig {
        val probeConfig = ProbeConfig()
        probeConfig.setPid(ZendeNoMcpServer.pid)

        config?.advanced?.sessionAttributes?.let { SessionSetting.writeSettings(probeConfig, it) }
        probeConfig.setMethodCallRecordingType(config?.advanced?.methodCallRecordingType ?: RecordingType.DEFAULT)
        config?.advanced?.inlineAsyncTypes?.takeIf { it.isNotEmpty() }?.let { probeConfig.setInlineAsyncTypes(it) }
        config?.advanced?.exceptionalMethods?.let { exceptional ->
            val list = probeConfig.exceptionalMethodSettings.methods
            list.addAll(exceptional.map {
                com.zendeno.config.methods.ExceptionalMethod(it.className, it.methodName, it.signature)
            })
        }

        // Each call sits to the left of || so it always runs. With needsCompile first, a true
        // value would short-circuit and skip populating the later lists.
        var needsCompile = populateFrom(config?.advanced?.splitMethods, probeConfig.splitMethods, ::createSplitMethod)
        needsCompile = populateFrom(config?.advanced?.complexityMethods, probeConfig.complexityMethods, ::createComplexityMethod) || needsCompile
        val scriptProbes = config?.advanced?.scriptProbes
        needsCompile = applyScriptProbes(probeConfig, scriptProbes) || needsCompile

        val advanced = config?.advanced
        if (advanced != null) {
            // Probe settings are applied before compiling, so scripts they add or change are
            // compiled too. Having no probe settings counts as not applied.
            val probeApplied = advanced.probeConfig?.let {
                ProbeConfigApplier.applyProbeConfig(probeConfig, it, advanced.scriptProbes)
            } ?: false
            if (probeApplied || needsCompile) {
                val scriptClassPath = advanced.scriptClassPath
                try {
                    probeConfig.initScriptCompilation()
                    // A null result from compileScripts means nothing is run. Any exception during
                    // compilation is rethrown as a ToolException.
                    probeConfig.compileScripts(
                        AgentPaths.getScriptCompileDir(),
                        com.ejt.codeeditor.compiler.ScriptCompileMode.STANDARD,
                        scriptClassPath ?: emptyList(),
                    )?.call()
                } catch (e: Exception) {
                    // The class path hint is offered only when no scriptClassPath was given.
                    val hint = if (scriptClassPath == null)
                        "if the script references application classes, add their JAR files with 'scriptClassPath'"
                    else null
                    throw ToolException("failed to compile scripts - ${formatMessage(e.message, hint)}")
                }
            }
        }

        // Computed once and shared by all triggers.
        val eventProbeNames = ProbeClassNames.eventProbeNames(config)
        // Triggers of unsupported types are dropped without notice.
        config?.triggers?.filter { it.kind.standalone }?.forEach {
            val actions = probeConfig.triggerSettings.triggers
            val trigger = it.createTrigger()
            // Probe recording actions are rebuilt from the probe sessions of probeConfig. Other
            // actions stay as they are.
            trigger.actions.replaceAll { entry -> resolveWrapper(probeConfig, eventProbeNames, entry) }
            actions.add(trigger)
        }

        // Runs last and clears the filter list first, so the list holds only what populateFilter
        // adds.
        populateFilter(config, probeConfig)
        return probeConfig
    }

    /**
     * Fills the filter list from the comma-separated filter setting, or with the
     * default packages if no filter setting is given.
     */
    private fun populateFilter(config: RecordingConfig?, probeConfig: ProbeConfig) {
        val filter = probeConfig.filterSettings.filters
        filter.clear()
        val filterValues = config?.advanced?.filter
        if (filterValues != null) {
            // Pieces are trimmed, so "a, b" gives "a" and "b". The first FilterType in declaration
            // order whose prefix starts the piece wins.
            filterValues.split(',').map { it.trim() }.forEach { entry ->
                val kind = FilterType.entries.firstOrNull { entry.startsWith(it.prefix) }
                if (kind == null) {
                    filter.add(FilterEntry(FilterType.PLAIN, entry))
                } else {
                    // Exactly one leading character is removed as the prefix.
                    filter.add(FilterEntry(kind, entry.substring(1)))
                }
            }
        } else {
            // Defaults apply only when no filter setting is given at all.
            DefaultFilters.getPackages().forEach { pkg ->
                filter.add(FilterEntry(FilterType.STANDARD, pkg))
            }
        }
    }

    /**
     * Enables [recordings] and adds one entry per element of [targets].
     *
     * Returns whether [targets] was given (drives a script recompile).
     */
    private fun <T : com.zendeno.config.methods.MethodProbe> populateFrom(
        targets: List<SourceTarget>?,
        recordings: com.zendeno.config.methods.MethodProbeList<T>,
        create: () -> T,
    ): Boolean {
        // A null list leaves recordings untouched. An empty list still enables it and returns
        // true.
        if (targets == null) return false
        recordings.setEnabled(true)
        val list = recordings.methods
        targets.forEach { list.add(convert(it, create)) }
        return true
    }

    /**
     * Adds the user's ad-hoc script probes to the script probes of [target]. The
     * scripts are compiled later in [buildConfig]. Returns whether anything was added.
     */
    private fun applyScriptProbes(target: ProbeConfig, configs: List<ScriptConfig>?): Boolean {
        // As in populateFrom, null changes nothing, while an empty list enables script probes with
        // no probes.
        if (configs == null) return false
        target.scriptProbeSettings.setEnabled(true)
        target.scriptProbeSettings.setProbes(configs.map { config ->
            com.zendeno.config.scriptprobes.ScriptProbe().apply {
                setName(config.name)
                // A missing description is stored as empty text.
                setDescription(config.description ?: "")
                // When not given, the ScriptProbe keeps its own annotatePayloads value.
                config.annotatePayloads?.let { setAnnotatePayloads(it) }
                setMethods(config.methods.map { convert(it, ::createScriptMethod) })
            }
        })
        return true
    }

    /** Builds one probe method entry targeting [target]'s (class, member, signature). */
    private fun <T : com.zendeno.config.methods.MethodProbe> convert(target: SourceTarget, create: () -> T): T =
        create().apply {
            setClassName(target.method.className)
            setMethodName(target.method.methodName)
            setSignature(target.method.signature)
            // Every entry is labelled and enabled whatever the input.
            settings.setLabel(target.script)
            settings.setEnabled(true)
        }

    private fun createSplitMethod() = com.zendeno.config.methods.SplitMethod()
    private fun createComplexityMethod() = com.zendeno.config.methods.ComplexityMethod()
    private fun createScriptMethod() = com.zendeno.config.scriptprobes.ScriptProbeMethod()

    private fun createWrapper(target: ProbeConfig, probeName: String, payloads: Boolean,
                              eventProbeNames: Set<String>): com.zendeno.core.triggers.actions.StartProbeRecordingTriggerAction {
        // Without a session for probeName, payloads come only from the trigger or the event probe
        // names, and no recordings are set.
        val session = target.probeSessions[probeName]
        // Payloads are on if the trigger asked for them, the session has them enabled, or the
        // probe is an event probe.
        val wrapper = com.zendeno.core.triggers.actions.StartProbeRecordingTriggerAction(probeName,
            payloads || session?.isPayloadsEnabled == true || eventProbeNames.contains(probeName))
        // Each index whose flag is true is switched on. False flags are skipped.
        session?.recordings?.forEachIndexed { i, recording ->
            if (recording) wrapper.setRecording(true, i)
        }
        return wrapper
    }

    private fun resolveWrapper(target: ProbeConfig, eventProbeNames: Set<String>,
                               entry: TriggerAction): TriggerAction {
        // Actions that are not probe recording actions pass through unchanged.
        if (entry !is com.zendeno.core.triggers.actions.StartProbeRecordingTriggerAction) return entry
        val probeName = entry.probeName
        // Only the probe name and payload flag carry over from the original action.
        return createWrapper(target, probeName, entry.isPayloads, eventProbeNames)
    }
}
