/*
 * Serves recorded method complexity data as JSON. execute goes through runTool with fixed view
 * parameters, so each session keeps the whole result under one cache entry. checkRecorded runs
 * before the read and fails with COMPLEXITY_HINT when the session has no complexity data.
 * collectComplexityJson gathers the methods, fits curves to each one's points, and streams a
 * {methods: [...]} object. writeMethods gives every method its sorted, capped points and its fits
 * ordered best first.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.agent.complexity.MethodComplexity
import com.zendeno.core.analysis.fitting.CurveFitter
import com.zendeno.core.analysis.fitting.FitResult
import com.zendeno.core.comm.RequestType
import com.zendeno.core.comm.data.ComplexityData
import com.zendeno.core.comm.provider.DataProvider
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.MethodSpecs
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.ToolErrors
import com.zendeno.frontend.mcp.support.writeNumberField

import java.io.StringWriter

import tools.jackson.core.JsonGenerator
import tools.jackson.databind.JsonNode

/**
 * Collects the recorded method complexity data: methods with their data points and curve fits.
 */
object ComplexityTool {
    /**
     * This text becomes the error when checkRecorded finds no complexity data.
     */
    const val COMPLEXITY_HINT =
        "complexity data: record with recordingConfig.advanced.complexityMethods in attach or " +
            "prepare_profiling (the second step after performance.hotspots has identified a " +
            "suspicious method whose inputs vary in size), or load a snapshot recorded with " +
            "complexity analysis"

    // Maximum number of data points written per method
    const val MAX_POINTS = 1000

    /**
     * No subsystem, view METHODS, id 0 and an empty key give the whole tool a single cache entry.
     * parseAsObject matches the top-level object written below.
     */
    fun execute(session: Session): JsonNode =
        session.runTool(
            ToolErrors.snapshotUnavailableMessage("complexity"),
            subsystem = null,
            viewType = Kind.METHODS,
            viewId = 0,
            cacheKey = "",
            parseAsObject = true,
            check = ::checkRecorded,
            readValue = ::collectComplexityJson,
        )

    /**
     * Fails with the recording hint when the session has no complexity data.
     */
    private fun checkRecorded(provider: SessionDataProvider) =
        ToolErrors.requireCondition(provider.session.hasComplexityData, COMPLEXITY_HINT)

    /**
     * Prefers the complexity methods of the snapshot and falls back to requesting them from the
     * data provider.
     */
    private fun collectComplexityJson(provider: SessionDataProvider): String {
        // The data provider is asked only when the snapshot's list is empty; a non-empty snapshot
        // list is used as is.
        val methods =
            provider.context.snapshot.complexityMethods.ifEmpty {
                ((provider.context as DataProvider).request(RequestType.COMPLEXITY, null) as ComplexityData).records()
            }
        // The fit uses every point of a method, including those later cut off by MAX_POINTS.
        val results = methods.map { it to CurveFitter.fit(it.points, 1.0) }

        val sw = StringWriter()
        // The use block closes the generator, which flushes the written JSON into sw before
        // toString reads it.
        ZendeNoMcpServer.instance.jsonMapper.createGenerator(sw).use { generator ->
            generator.writeStartObject()
            writeMethods(generator, results)
            generator.writeEndObject()
        }
        return sw.toString()
    }

    /**
     * Only used as the viewType part of the cache key.
     */
    private enum class Kind {
        /**
         * The single constant only fills the viewType slot of the cache key.
         */
        METHODS,
    }

    /**
     * Streams the complexity methods as {method, bucketSize, points, pointsTruncated?, fits?,
     * bestFit?} objects.
     */
    private fun writeMethods(
        generator: JsonGenerator,
        results: List<Pair<MethodComplexity, FitResult>>,
    ) {
        // An empty methods list still produces "methods": [].
        generator.writeArrayPropertyStart("methods")
        for ((mc, result) in results) {
            generator.writeStartObject()
            generator.writeStringProperty("method", MethodSpecs.formatMethod(mc.className, mc.methodName, mc.signature))
            generator.writeNumberProperty("bucketSize", mc.bucketSize)
            // Points are sorted by ascending input, so truncation keeps the smallest inputs. For
            // example, 1200 points are written as the first 1000 plus pointsTruncated 200.
            val sorted = mc.points.sortedBy { it.input }
            generator.writeArrayPropertyStart("points")
            for (p in sorted.take(MAX_POINTS)) {
                generator.writeStartObject()
                generator.writeNumberProperty("input", p.input)
                generator.writeNumberProperty("totalMicros", p.totalMicros)
                generator.writeNumberProperty("count", p.count)
                // avgMicros is computed in floating point, for example totalMicros 500 and count 4
                // give 125.0. A count of 0 yields NaN or infinity, and writeNumberField receives
                // that value.
                writeNumberField(generator, "avgMicros", p.totalMicros.toDouble() / p.count.toDouble())
                generator.writeEndObject()
            }
            generator.writeEndArray()
            if (sorted.size > MAX_POINTS) {
                generator.writeNumberProperty("pointsTruncated", sorted.size - MAX_POINTS)
            }
            // Fits are written best first, from the highest rSquared down.
            val fits = result.fitsByType.values.sortedByDescending { it.rSquared }
            if (fits.isNotEmpty()) {
                generator.writeArrayPropertyStart("fits")
                for (f in fits) {
                    generator.writeStartObject()
                    generator.writeStringProperty("type", f.type.displayName)
                    generator.writeArrayPropertyStart("parameters")
                    for (p in f.parameters) {
                        generator.writeNumber(p)
                    }
                    generator.writeEndArray()
                    writeNumberField(generator, "rSquared", f.rSquared)
                    generator.writeEndObject()
                }
                generator.writeEndArray()
                // bestFit is written only inside this branch, so a method with no fits has neither
                // fits nor bestFit. The !! relies on bestFit being set whenever fitsByType is
                // non-empty.
                generator.writeStringProperty("bestFit", result.bestFit!!.displayName)
            }
            generator.writeEndObject()
        }
        generator.writeEndArray()
    }
}
