package com.zendeno.frontend.mcp.hotspots

import com.zendeno.agent.probe.payload.PayloadEvent
import com.zendeno.core.config.session.ExceptionalTimeType

/**
 * The payloads of one description in a comparison: [current] and [baseline], either
 * of which may be missing. Times and counts are current minus baseline; [baselineMicros] is the baseline
 * time at [metricId].
 */
class MergedPayload(
	private val current: PayloadEvent?,
	private val baseline: PayloadEvent?,
	private val metricId: Int = ExceptionalTimeType.defaultId(),
) : PayloadEvent((current ?: baseline ?: throw IllegalArgumentException()).description) {

	override fun getTime(metricId: Int): Long = (current?.getTime(metricId) ?: 0L) - (baseline?.getTime(metricId) ?: 0L)

	override fun getCount(metricId: Int): Long = (current?.getCount(metricId) ?: 0L) - (baseline?.getCount(metricId) ?: 0L)

	val baselineMicros: Long get() = baseline?.getTime(metricId) ?: 0L
}
