package com.zendeno.frontend.mcp.hotspots

import com.zendeno.agent.probe.payload.PayloadEvent
import com.zendeno.core.config.session.ExceptionalTimeType
import com.zendeno.core.tree.BasicCallNode
import com.zendeno.core.model.CallNode

/**
 * Strictly above: a payload exactly at payloadCutoff is dropped.
 */
private fun isAboveCutoff(payloadCutoff: Long, payload: PayloadEvent, metricId: Int) = payload.getTime(metricId) > payloadCutoff

/**
 * Two recording tree nodes combined into one: value and call count are the difference of [current]
 * and [baseline], and the payloads of both whose time lies above [payloadCutoff] are paired by description.
 */
open class MergedNode(
	current: CallNode?,
	baseline: CallNode?,
	payloadCutoff: Long,
	metricId: Int = ExceptionalTimeType.defaultId(),
) : BasicCallNode(
	current?.methodId() ?: baseline?.methodId() ?: throw IllegalArgumentException(),
	current?.lineNumber ?: baseline?.lineNumber ?: throw IllegalArgumentException(),
) {

	val baseValue: Long = baseline?.value ?: 0L
	val kindId: Int
	val flagId: Int
	var prunedPayloads: Int = 0
	var foldedChildren: Int = 0

	init {
		// Value is current minus baseline, with a missing node counting as zero. Example: 120 and 50
		// give 70, and a lone baseline of 50 gives -50.
		assignValue((current?.value ?: 0L) - baseValue)
		assignCallCount((current?.callCount() ?: 0) - (baseline?.callCount() ?: 0))
		// Kind and flag come from current when present, otherwise from baseline.
		kindId = if (current != null) kindId(current) else if (baseline != null) kindId(baseline) else 0
		flagId = if (current != null) flagId(current) else if (baseline != null) flagId(baseline) else 0

		// only payloads whose time in the metric's column lies above payloadCutoff are kept
		val currentPayloads = current?.payloads()?.filter { isAboveCutoff(payloadCutoff, it, metricId) } ?: emptyList()
		val baselinePayloads = baseline?.payloads()?.filter { isAboveCutoff(payloadCutoff, it, metricId) } ?: emptyList()

		if (currentPayloads.isNotEmpty() || baselinePayloads.isNotEmpty()) {
			val baselineByDescription = HashMap<String, PayloadEvent>()

			// A later baseline payload with the same description replaces an earlier one.
			for (payload in baselinePayloads) baselineByDescription[payload.description] = payload

			val result = ArrayList<MergedPayload>()

			// Removing the matched baseline payload keeps it from being added again below.
			for (payload in currentPayloads) result.add(MergedPayload(payload, baselineByDescription.remove(payload.description), metricId))
			// Unmatched baseline payloads are added with no current side.
			for (payload in baselineByDescription.values) result.add(MergedPayload(null, payload, metricId))

			setFrames(result)
		}
	}
}
