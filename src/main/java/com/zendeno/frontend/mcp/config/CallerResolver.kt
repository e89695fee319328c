package com.zendeno.frontend.mcp.config

import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.settings.ProbeConfig
import com.zendeno.settings.triggers.rules.MethodRule
import com.zendeno.settings.triggers.specs.KindMatcher
import com.zendeno.settings.triggers.specs.LabelMatcher
import com.zendeno.settings.triggers.specs.MethodTriggerKind

/**
 * Resolves trigger information of a recording config: the recording targets of each trigger
 * method ([collectMethodEntries]) and the trigger method that a trigger rule scopes a [Subsystem] to
 * ([findTriggerMethodFor]).
 */
object CallerResolver {

	/** A trigger method together with the recording targets of its actions. */
	class MethodEntry(val methodName: String, val targets: List<String>)

	/**
	 * For every applicable trigger that has a method, the distinct targets its recording actions
	 * produce under [config]. Triggers without any target are left out.
	 */
	fun collectMethodEntries(config: RecordingConfig?): List<MethodEntry> {
		val allocations = config?.recordAllocations ?: false
		/**
		 * CPU is a target only with usable sources and without allocation recording.
		 */
		val canRecordCpu = ConfigBuilder.hasUsableSources(config) && !allocations
		val monitors = config?.monitoring != null
		/**
		 * Null labels are dropped, so probe actions match only real labels.
		 */
		val labels = ConfigBuilder.collectEntries(config).mapNotNull { it.label }.toSet()

		val entries = mutableListOf<MethodEntry>()

		for (trigger in Trigger.filterMethodTriggers(config?.triggers)) {
			// Actions are gathered one trigger at a time, so each method gets only its own
			// targets.
			val targets = Trigger.collectRecordActions(listOf(trigger))
				.flatMapTo(mutableListOf()) { action ->
					buildList {
						if (action.isCpu && canRecordCpu) add(Subsystem.CPU.title)
						// Allocations use this literal, not a Subsystem name.
						if (action.isAllocations && allocations) add("allocations")
						if (action.isMonitors && monitors) add(Subsystem.MONITORS.title)
						addAll(action.probes.filter { it.label in labels }.map { it.title })
					}
				}
				.distinct()

			val method = trigger.method
			// Triggers without a method, or whose actions give no target under this config, are
			// skipped.
			if (method != null && targets.isNotEmpty()) entries.add(MethodEntry(method, targets))
		}

		return entries
	}

	/**
	 * Returns the method of the first method rule in the trigger config of [probe] that has a
	 * spec matching [subsystem]: CPU matches a kind spec for CPU, any other subsystem matches a label
	 * spec with its label. Subsystems without a label match nothing.
	 */
	fun findTriggerMethodFor(probe: ProbeConfig?, subsystem: Subsystem): String? {
		// No probe, trigger config or rules means no method.
		val rules = probe?.triggerConfig?.rules ?: return null

		return rules
			.filterIsInstance<MethodRule>()
			.firstOrNull { rule ->
				rule.specs.any { spec ->
					when {
						// CPU is tested first, so it matches only a kind spec even if it has a
						// label.
						subsystem == Subsystem.CPU ->
							spec is KindMatcher && spec.matchesKind(MethodTriggerKind.CPU)

						subsystem.label != null ->
							spec is LabelMatcher && spec.label == subsystem.label

						else -> false
					}
				}
			}
			?.method
			?.toString()
	}
}
