package com.zendeno.frontend.mcp.hotspots

import com.zendeno.agent.probe.payload.PayloadEvent
import com.zendeno.core.config.session.ExceptionalTimeType
import com.zendeno.core.tree.BasicCallNode
import com.zendeno.core.model.CallNode

/**
 * Strictly after: a payload exactly at afterNanos is dropped.
 */
private fun isAfter(afterNanos: Long, payload: PayloadEvent, metricId: Int) = payload.getTime(metricId) > afterNanos

/**
 * Two recording tree nodes combined into one: value and call count are the difference of [before]
 * and [after], and the payloads of both that lie after [afterNanos] are paired by description.
 */
open class MergedNode(
	before: CallNode?,
	after: CallNode?,
	afterNanos: Long,
	metricId: Int = ExceptionalTimeType.defaultId(),
) : BasicCallNode(
	before?.methodId() ?: after?.methodId() ?: throw IllegalArgumentException(),
	before?.lineNumber ?: after?.lineNumber ?: throw IllegalArgumentException(),
) {

	val baseValue: Long = after?.value ?: 0L
	val kindId: Int
	val flagId: Int
	var prunedPayloads: Int = 0
	var foldedChildren: Int = 0

	init {
		// Value is before minus after, with a missing node counting as zero. Example: 120 and 50
		// give 70, and a lone after of 50 gives -50.
		assignValue((before?.value ?: 0L) - baseValue)
		assignCallCount((before?.callCount() ?: 0) - (after?.callCount() ?: 0))
		// Kind and flag come from before when present, otherwise from after.
		kindId = if (before != null) kindId(before) else if (after != null) kindId(after) else 0
		flagId = if (before != null) flagId(before) else if (after != null) flagId(after) else 0

		// only payloads whose time in the metric's column lies after afterNanos are kept
		val beforePayloads = before?.payloads()?.filter { isAfter(afterNanos, it, metricId) } ?: emptyList()
		val afterPayloads = after?.payloads()?.filter { isAfter(afterNanos, it, metricId) } ?: emptyList()

		if (beforePayloads.isNotEmpty() || afterPayloads.isNotEmpty()) {
			val afterByDescription = HashMap<String, PayloadEvent>()

			// A later after-payload with the same description replaces an earlier one.
			for (payload in afterPayloads) afterByDescription[payload.description] = payload

			val result = ArrayList<MergedPayload>()

			// Removing the matched after-payload keeps it from being added again below.
			for (payload in beforePayloads) result.add(MergedPayload(payload, afterByDescription.remove(payload.description), metricId))
			// Unmatched after-payloads are added with no before side.
			for (payload in afterByDescription.values) result.add(MergedPayload(null, payload, metricId))

			setFrames(result)
		}
	}
}
