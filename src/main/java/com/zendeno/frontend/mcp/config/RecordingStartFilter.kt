package com.zendeno.frontend.mcp.config

import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.settings.triggers.specs.MethodTriggerKind

/**
 * What a [com.zendeno.frontend.mcp.config.RecordingConfig] records from the start of a recording,
 * derived from its recording settings and the kinds of its triggers ([kinds]).
 */
class RecordingStartFilter(config: RecordingConfig?) {

	/** The trigger kinds present in the config. */
	val kinds: Set<MethodTriggerKind> = Trigger.collectRecordingKinds(config?.triggers)

	/** Whether the config records allocations. */
	val recordsAllocations: Boolean = config?.recordAllocations ?: false

	/** Only for allocation recordings that have no allocation trigger. */
	val allocationsAtStart: Boolean = recordsAllocations && MethodTriggerKind.ALLOCATIONS !in kinds

	/**
	 * Only for recordings without allocations that have usable sources and no CPU trigger.
	 */
	val cpuAtStart: Boolean = !recordsAllocations
			&& ConfigBuilder.hasUsableSources(config)
			&& MethodTriggerKind.CPU !in kinds

	/**
	 * Empty for allocation recordings, otherwise the config's entries whose label is not among the
	 * probe names of the triggers.
	 */
	val probesAtStart: List<Subsystem> =
		if (recordsAllocations) {
			// Allocation recordings never expose payload entries, so there is nothing to filter.
			emptyList()
		}
		else {
			val activeProbes = Trigger.collectProbeLabels(config?.triggers)

			// Only entries whose label no trigger already names as a probe remain.
			ConfigBuilder.collectEntries(config).filter { it.label !in activeProbes }
		}

	/** Requires monitoring and no trigger that rules out the detail view. */
	val monitorsAtStart: Boolean = config?.monitoring != null && !Trigger.startsMonitorRecording(config.triggers)

	/** Requires complexity methods in the advanced settings of the config. */
	val hasComplexityMethods: Boolean = config?.advanced?.complexityMethods != null

	/** Requires [hasComplexityMethods] and no trigger of the complexity kind. */
	val complexityAtStart: Boolean = hasComplexityMethods && MethodTriggerKind.COMPLEXITY !in kinds
}
