package com.zendeno.frontend.mcp.hotspots

import com.zendeno.agent.probe.payload.PayloadEvent
import com.zendeno.core.config.session.ExceptionalTimeType

/**
 * The payloads of one description in a comparison: [before] (current) and [after] (baseline), either
 * of which may be missing. Times and counts are current minus baseline; [selfMicros] is the baseline
 * time at [metricId].
 */
class MergedPayload(
	private val before: PayloadEvent?,
	private val after: PayloadEvent?,
	private val metricId: Int = ExceptionalTimeType.defaultId(),
) : PayloadEvent((before ?: after ?: throw IllegalArgumentException()).description) {

	override fun getTime(metricId: Int): Long = (before?.getTime(metricId) ?: 0L) - (after?.getTime(metricId) ?: 0L)

	override fun getCount(metricId: Int): Long = (before?.getCount(metricId) ?: 0L) - (after?.getCount(metricId) ?: 0L)

	val selfMicros: Long get() = after?.getTime(metricId) ?: 0L
}
