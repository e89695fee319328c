/*
 * Serves the outlier tool call in four stages: guards on the session, a request to the session
 * context, a per-entry computation, and JSON output. The guards require a single analyzed snapshot
 * with CPU data that carries invocation counts, and each failing guard throws before any request
 * is made. The returned entries are resolved through the class registry, given an average and an
 * outlier coefficient, and sorted by coefficient with the largest first. The rows are then
 * streamed as an outliers array next to a thread status key.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.core.comm.RequestType
import com.zendeno.core.comm.data.OutlierDetectionData
import com.zendeno.core.comm.request.OutlierDetectionRequest
import com.zendeno.frontend.mcp.support.McpJson
import com.zendeno.frontend.mcp.support.MethodSpecs
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.ThreadStateFilter
import com.zendeno.frontend.mcp.support.ToolErrors
import com.zendeno.frontend.mcp.support.ToolException
import tools.jackson.databind.JsonNode

/**
 * `performance.outliers`: the recorded methods whose slowest invocation
 * is far above their own average, sorted by outlier coefficient with the
 * largest first.
 */
internal object PerformanceOutliers {

    /**
     * Fallback for the minMaxMicros argument, passed as the first request field when the caller
     * omits it.
     */
    const val DEFAULT_MIN_MAX_MICROS = 10_000L
    const val DEFAULT_MIN_COUNT = 10

    fun performanceOutliers(args: Map<*, *>, session: Session): JsonNode {
        val sessionWrapper = ToolErrors.requireHeapResult(
            "performance.outliers is not available for snapshot comparisons - load only the analyzed snapshot",
            session,
        )
        sessionWrapper.categoryRequired(Subsystem.CPU)
        // Call counts are required because the average below divides total time by count.
        if (!sessionWrapper.hasInvocationCounts()) {
            throw ToolException(
                "performance.outliers requires CPU data recorded with instrumentation - record " +
                    "with \"recordingConfig\": {\"advanced\": {\"methodCallRecordingType\": " +
                    "\"instrumentation\", \"filter\": \"<application packages>\"}} or load a snapshot " +
                    "recorded that way",
            )
        }
        // Both thresholds are read as Long; minCount is narrowed with toInt only when the request
        // is built.
        val minMaxMicros = McpJson.getLongValue(args, "minMaxMicros") ?: DEFAULT_MIN_MAX_MICROS
        val minCount = McpJson.getLongValue(args, "minCount") ?: DEFAULT_MIN_COUNT.toLong()
        val provider = sessionWrapper.getContext()
        val data = provider.request(
            RequestType.OUTLIER_DETECTION,
            OutlierDetectionRequest(minMaxMicros, minCount.toInt()),
        ) as OutlierDetectionData
        val classRegistry = sessionWrapper.getContext().classRegistry
        val outliers = data.entries
            .mapNotNull { e ->
                val frame = classRegistry.findClass(e.methodId) ?: return@mapNotNull null
                // Integer division truncates, and a zero count yields 0. For example, a total of
                // 25_000 over 10 calls gives 2_500; a maximum of 12_500 then gives (12_500 -
                // 2_500) / 2_500 = 4.0, and a zero average gives 0.0.
                val avg = if (e.count > 0) e.totalMicros / e.count else 0
                // how far the slowest call exceeds the average, relative to the average
                val coefficient = if (avg > 0) (e.maxMicros - avg).toDouble() / avg else 0.0
                Outlier(
                    method = MethodSpecs.describeFrame(frame),
                    count = e.count,
                    totalMicros = e.totalMicros,
                    avgMicros = avg,
                    maxMicros = e.maxMicros,
                    outlierCoefficient = coefficient,
                )
            }
            .sortedWith(compareByDescending { it.outlierCoefficient })
        // probeConfig may be null, and in that case null is handed to fromState.
        val status = ThreadStateFilter.fromState(sessionWrapper.session.probeConfig?.threadDumps)
        return McpJson.parseDataset(
            McpJson.build { g ->
                g.writeStringProperty("threadStatus", status.key)
                g.writeArrayPropertyStart("outliers")
                for (o in outliers) {
                    g.writeStartObject()
                    g.writeStringProperty("method", o.method)
                    g.writeNumberProperty("count", o.count)
                    g.writeNumberProperty("totalMicros", o.totalMicros)
                    g.writeNumberProperty("avgMicros", o.avgMicros)
                    g.writeNumberProperty("maxMicros", o.maxMicros)
                    McpJson.writeNumberField(g, "outlierCoefficient", o.outlierCoefficient)
                    g.writeEndObject()
                }
                g.writeEndArray()
            },
        )
    }

    /**
     * Holds each computed row so the list can be sorted before any JSON is written.
     */
    private class Outlier(
        val method: String,
        val count: Long,
        val totalMicros: Long,
        val avgMicros: Long,
        val maxMicros: Long,
        val outlierCoefficient: Double,
    )
}
