package com.zendeno.frontend.mcp.config

import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.settings.triggers.specs.MethodTriggerKind

/**
 * The query modes that a [com.zendeno.frontend.mcp.config.RecordingConfig] supports, derived
 * from its recording settings and the kinds of its triggers ([kinds]).
 */
class QueryFilter(config: RecordingConfig?) {

	/** The trigger kinds present in the config. */
	val kinds: Set<MethodTriggerKind> = Trigger.collectFeatures(config?.triggers)

	/** Whether the config records allocations. */
	val collapsed: Boolean = config?.recordAllocations ?: false

	/** Only for allocation recordings that have no allocation trigger. */
	val expandable: Boolean = collapsed && MethodTriggerKind.ALLOCATIONS !in kinds

	/**
	 * Only for recordings without allocations that have usable sources and no CPU trigger.
	 */
	val splittable: Boolean = !collapsed
			&& ConfigBuilder.hasUsableSources(config)
			&& MethodTriggerKind.CPU !in kinds

	/**
	 * Empty for allocation recordings, otherwise the config's entries whose label is not among the
	 * probe names of the triggers.
	 */
	val filteredPayloads: List<Subsystem> =
		if (collapsed) {
			// Allocation recordings never expose payload entries, so there is nothing to filter.
			emptyList()
		}
		else {
			val activeProbes = Trigger.collectPropertyNames(config?.triggers)

			// Only entries whose label no trigger already names as a probe remain.
			ConfigBuilder.collectEntries(config).filter { it.label !in activeProbes }
		}

	/** Requires monitoring and no trigger that rules out the detail view. */
	val hasDetail: Boolean = config?.monitoring != null && !Trigger.hasFlaggedAction(config.triggers)

	/** Requires complexity methods in the advanced settings of the config. */
	val hasCallers: Boolean = config?.advanced?.complexityMethods != null

	/** Requires [hasCallers] and no trigger of the complexity kind. */
	val mergeable: Boolean = hasCallers && MethodTriggerKind.COMPLEXITY !in kinds
}
