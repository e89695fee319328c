package com.zendeno.frontend.mcp.tools

import com.zendeno.agent.ProbeUtils
import com.zendeno.agent.probe.ProbeInfo
import com.zendeno.agent.probe.structures.MetricUnit
import com.zendeno.core.probes.kinds.ProbeKind
import com.zendeno.core.session.DumpSession
import com.zendeno.core.comm.ProbeSource
import com.zendeno.core.telemetry.TelemetryLine
import com.zendeno.core.telemetry.TelemetrySet
import com.zendeno.core.telemetry.types.ByteRate
import com.zendeno.core.telemetry.types.GcTelemetry
import com.zendeno.core.telemetry.types.HeapTelemetry
import com.zendeno.core.telemetry.types.ListTelemetry
import com.zendeno.core.telemetry.types.ObjectRate
import com.zendeno.core.telemetry.types.VmMetric
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.snapshotUnavailableMessage
import com.zendeno.frontend.mcp.support.writeNonBlankString
import com.zendeno.frontend.mcp.support.writeNumberField
import com.zendeno.frontend.mcp.support.writeStringField
import java.io.StringWriter
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.JsonNode

/**
 * The telemetry tool with two views:
 *
 * - [listTelemetry] - the list view. Per telemetry: id, name, kind, unit, parent, the time
 *   range its data covers in seconds since recording start and, per line, the point count
 *   plus first/last/min/max/avg over the whole line. No point data.
 * - [querySeries] - the series view. The points of one telemetry, bucketed on a shared
 *   sampling interval: `t` is seconds since recording start, `v` the bucket average. A line's
 *   `stats` cover the requested time window.
 *
 * Covered are the VM metrics with their pools and collectors, custom telemetries and probe
 * telemetries. The requested time window is clamped to the range the telemetry covers.
 */
internal object TelemetryTool {

    // Display names of the VM telemetries by key.
    private val LABELS = mapOf(
        "heap" to "Heap memory",
        "recordedObjects" to "Recorded objects",
        "recordedThroughput" to "Recorded throughput",
        "classes" to "Loaded classes",
        "threads" to "Threads",
        "gc" to "GC activity",
        "cpu" to "CPU load",
    )

    /**
     * This builds the full telemetry list just to test for emptiness.
     */
    fun hasTelemetries(session: DumpSession): Boolean = collectTelemetries(session).isNotEmpty()

    fun listTelemetry(context: Session): JsonNode =
        context.runTool(snapshotUnavailableMessage("telemetry"), Subsystem.TELEMETRY, TelemetryView.LIST, 0, "", false) {
            listRequestJson(it)
        }

    fun querySeries(args: Map<*, *>, context: Session): JsonNode {
        // The telemetry id is required. A missing line selects all lines.
        val telemetryName = args["telemetry"]?.toString()
            ?: throw ToolException("'telemetry' not provided - pass an id from telemetry.list, e.g. heap, cpu or threads")
        val lineName = args["line"]?.toString()
        val maxPoints = TimeRange.maxPoints(args)
        val (fromSeconds, toSeconds) = TimeRange.secondsWindow(args)
        return context.runTool(
            snapshotUnavailableMessage("telemetry"), Subsystem.TELEMETRY, TelemetryView.SERIES, maxPoints,
            "$telemetryName|$lineName|$fromSeconds|$toSeconds",
        ) {
            seriesRequestJson(telemetryName, lineName, fromSeconds, toSeconds, maxPoints, it)
        }
    }

    /**
     * The result is on the same scale as the timeline ticks and series.minTime/maxTime, since
     * seconds come out as tick differences divided by 100.
     */
    private fun recordingStartTick(session: DumpSession): Int = (session.vmStart / 10_000L).toInt()

    /**
     * Ticks are hundredths of a second. For example, tick 12_345 with a recording start of 12_000
     * gives 3.45 seconds.
     */
    private fun Int.toTelemetrySeconds(recordingStartTick: Int): Double = (this - recordingStartTick) / 100.0

    // All telemetries of a session that have data: VM metrics with their pools and collectors,
    // custom telemetries and probe telemetries.
    private fun collectTelemetries(session: DumpSession): List<TelemetrySeries> {
        val telemetry = session.telemetry
        val result = arrayListOf<TelemetrySeries>()

        for (vmMetric in VmMetric.all()) {
            // VM metrics without a recorded set are skipped.
            val telemetrySet = telemetry.vmItems[vmMetric.ordinal] ?: continue
            // Keys without a display name use the key itself.
            val label = LABELS[vmMetric.key] ?: vmMetric.key
            result.add(TelemetrySeries(vmMetric.key, label, "vm", unitOf(telemetrySet), null, telemetrySet))
            when (telemetrySet) {
                is HeapTelemetry -> {
                    result.add(TelemetrySeries("nonHeap", "Non-heap memory", "vm", unitOf(telemetrySet.nonHeap), null, telemetrySet.nonHeap))
                    for ((poolName, poolSet) in telemetrySet.heapPools) {
                        result.add(TelemetrySeries("heap/$poolName", "Heap pool $poolName", "vm", unitOf(poolSet), "heap", poolSet))
                    }
                    for ((poolName, poolSet) in telemetrySet.nonHeapPools) {
                        result.add(TelemetrySeries("nonHeap/$poolName", "Non-heap pool $poolName", "vm", unitOf(poolSet), "nonHeap", poolSet))
                    }
                }
                is GcTelemetry -> {
                    for ((collectorName, collectorSet) in telemetrySet.gcCollectors) {
                        result.add(TelemetrySeries("gc/$collectorName", "GC collector $collectorName", "vm", unitOf(collectorSet), "gc", collectorSet))
                    }
                }
                else -> {}
            }
        }

        for (custom in telemetry.customTelemetries.orEmpty()) {
            result.add(TelemetrySeries("custom/${custom.name}", custom.name, "custom", unitOf(custom), null, custom))
        }

        for (probe in session.probeInfos().values) {
            val sources = telemetry.linesFor(probe.id, probe).values
            if (sources.isEmpty()) continue
            // The probe's name from the subsystem that handles it, else from the built-in probe
            // kinds or the registry, else derived from the probe id
            val probeSource = session.config().probeSource()
            // The name lookups run in order. The first non-null name wins, and the raw probe id is
            // the last resort.
            val name = Subsystem.ALL.firstOrNull { it.getProbe(probeSource)?.name == probe.id }?.title
                ?: probeKindName(probeSource, probe.id)
                ?: registryProbeName(probeSource, probe.id)
                ?: normalizeProbeName(probe.id)
            val names = probe.lineNames()
            // Sources and line names are paired by position.
            for ((index, set) in sources.withIndex()) {
                // Sources beyond the known line names are skipped.
                if (index >= names.size) continue
                result.add(TelemetrySeries("$name/${names[index]}", names[index], "probe", unitOf(set), name, set))
            }
        }
        // Telemetries without any line are dropped, so neither view offers them.
        val withData = result.filter { it.lines.isNotEmpty() }
        // Parent markers for the telemetries that other telemetries name as their parent
        for (entry in withData) {
            // Marks an entry when some other entry names it as its parent. The list view
            // writes the parent as "parent" and this flag as "sumsOfSubFeeds".
            entry.isParent = withData.any { it.parent == entry.name }
        }
        return withData
    }

    // Name of a built-in probe kind, derived from its class name
    private fun probeKindName(probeSource: ProbeSource, probeId: String): String? {
        // Built-in probe kinds only apply to the built-in probe source.
        if (probeSource != ProbeSource.BUILTIN) return null
        val probe = ProbeKind.all().find { it.name == probeId } ?: return null
        return ProbeUtils.simpleName(probe.className)
    }

    private fun registryProbeName(probeSource: ProbeSource, probeId: String): String? =
        Subsystem.ALL.firstOrNull { it.title == probeId && it.getProbe(probeSource) != null }?.title

    private fun normalizeProbeName(probeId: String): String =
        if (probeId.startsWith("builtin.") && probeId.endsWith("Probe")) ProbeUtils.simpleName(probeId)!! else probeId

    // The line names of a probe: an entry of kind 0 starts a family named after it, entries
    // outside of any family are lines of their own
    private fun ProbeInfo.lineNames(): List<String> {
        // For example, kinds [1 "a", 0 "F", 1 "b", 0 "G"] give [a, F, G]. Entries after a kind-0
        // entry are absorbed into its family until the next kind-0 entry.
        val result = ArrayList<String>()
        var pending: String? = null
        (telemetries ?: emptyList()).forEach { tl ->
            if (tl.kind == 0) {
                // A family's name is added only once the next family starts, or after the loop.
                pending?.let { result.add(it) }
                pending = tl.name
            } else if (pending == null) result.add(tl.name)
        }
        // The last family has no successor to flush it.
        pending?.let { result.add(it) }
        return result
    }

    private fun unitOf(set: TelemetrySet): String = when (set) {
        is ObjectRate -> "objects/second"
        is ByteRate -> "bytes/second"
        // A list whose first entry has kind 4 holds byte rates
        is ListTelemetry -> if (set.entries.firstOrNull()?.kind == 4) {
            "bytes/second"
        } else unitName(set.unit)
        else -> unitName(set.unit)
    }

    // Unknown units map to an empty string
    private fun unitName(unit: MetricUnit?): String = when (unit) {
        MetricUnit.BYTES -> "bytes"
        MetricUnit.NANOSECONDS -> "nanoseconds"
        MetricUnit.MICROSECONDS -> "microseconds"
        MetricUnit.MILLISECONDS -> "milliseconds"
        MetricUnit.PER_SECOND -> "per second"
        MetricUnit.PERCENT -> "percent"
        else -> ""
    }

    private class Stats(val first: Double?, val last: Double?, val min: Double, val max: Double, sum: Double, count: Int) {
        val hasValues = count > 0
        /**
         * An empty range yields avg 0.0. writeStats then omits min, max and avg, and first/last
         * stay null.
         */
        val avg = if (count > 0) sum / count else 0.0
    }

    // Statistics over the converted values of a line, restricted to a tick range: first/last
    // are the outermost values in the range, values the series maps to null are skipped.
    private fun computeStats(series: TelemetrySeries, line: TelemetryLine, fromTick: Int, toTick: Int): Stats {
        val data = line.data
        val timeline = data.timeline
        val values = data.values
        var first: Double? = null
        var last: Double? = null
        // This starts from -Double.MAX_VALUE rather than Double.MIN_VALUE, because MIN_VALUE is
        // the smallest positive double.
        var min = Double.MAX_VALUE
        var max = -Double.MAX_VALUE
        var sum = 0.0
        var count = 0
        for (i in 0 until data.count.toInt()) {
            val tick = timeline.tickAt(i)
            if (tick < fromTick) continue
            // The break relies on ticks being in ascending order.
            if (tick > toTick) break
            // Values that toPercent maps to null are neither counted nor used for first/last.
            val value = series.toPercent(values.valueAt(i)) ?: continue
            if (first == null) first = value
            last = value
            min = minOf(min, value)
            max = maxOf(max, value)
            sum += value
            count++
        }
        return Stats(first, last, min, max, sum, count)
    }

    private fun writeStats(generator: JsonGenerator, stats: Stats) {
        generator.writeName("stats")
        generator.writeStartObject()
        writeNumberField(generator, "first", stats.first)
        writeNumberField(generator, "last", stats.last)
        // Without values, min/max would still hold the MAX_VALUE sentinels.
        if (stats.hasValues) {
            writeNumberField(generator, "min", stats.min)
            writeNumberField(generator, "max", stats.max)
            writeNumberField(generator, "avg", stats.avg)
        }
        generator.writeEndObject()
    }

    private fun listRequestJson(provider: SessionDataProvider): String = buildListJson(provider.context)

    private fun seriesRequestJson(telemetryName: String, lineName: String?, fromSeconds: Double?, toSeconds: Double?, maxPoints: Int, provider: SessionDataProvider): String {
        // Ids are matched against the name of each collected telemetry, which the list view writes
        // as "id".
        val series = collectTelemetries(provider.context).find { it.name == telemetryName }
            ?: throw ToolException("no telemetry with id '$telemetryName' - use an id from telemetry.list")
        return buildSeriesJson(provider.context, series, lineName, fromSeconds, toSeconds, maxPoints)
    }

    // Temporal information about all telemetries - deliberately no point data, the values
    // belong to the series view.
    private fun buildListJson(session: DumpSession): String {
        val recordingStartTick = recordingStartTick(session)
        val json = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(json).use { generator ->
            generator.writeStartObject()
            generator.writeArrayPropertyStart("telemetries")
            for (series in collectTelemetries(session)) {
                generator.writeStartObject()
                generator.writeStringProperty("id", series.name)
                generator.writeStringProperty("name", series.label)
                generator.writeStringProperty("kind", series.kind)
                writeNonBlankString(generator, "unit", series.unit)
                writeStringField(generator, "parent", series.parent)
                // Set on telemetries that are the parent of other telemetries
                if (series.isParent) generator.writeBooleanProperty("sumsOfSubFeeds", true)
                // Availability on the timeline, in seconds since recording start
                writeNumberField(generator, "startSeconds", series.minTime.toTelemetrySeconds(recordingStartTick))
                writeNumberField(generator, "endSeconds", series.maxTime.toTelemetrySeconds(recordingStartTick))
                generator.writeArrayPropertyStart("lines")
                for (line in series.lines) {
                    generator.writeStartObject()
                    generator.writeStringProperty("name", line.lineLabel)
                    generator.writeNumberProperty("points", line.data.count.toLong())
                    // The range 0 to Int.MAX_VALUE covers every point of the line.
                    writeStats(generator, computeStats(series, line, 0, Int.MAX_VALUE))
                    generator.writeEndObject()
                }
                generator.writeEndArray()
                generator.writeEndObject()
            }
            generator.writeEndArray()
            generator.writeEndObject()
        }
        return json.toString()
    }

    // The data of a single telemetry (e.g. heap), time window and sampling interval applied
    // to all lines.
    private fun buildSeriesJson(
        session: DumpSession, series: TelemetrySeries, lineName: String?,
        fromSeconds: Double?, toSeconds: Double?, maxPoints: Int,
    ): String {
        val recordingStartTick = recordingStartTick(session)
        // With a line name, only that line is written. Without one, all lines of the telemetry
        // are.
        val lines = if (lineName == null) series.lines else listOf(series.findLine(lineName))
        val dataStart = series.minTime
        val dataEnd = series.maxTime
        // Seconds become ticks, truncated toward zero, and are clamped into the data range. For
        // example, 2.5 seconds is the recording start plus 250 ticks, but never earlier than
        // dataStart.
        val startTick = fromSeconds?.let {
            maxOf(recordingStartTick + (it * 100).toInt(), dataStart)
        } ?: dataStart
        val endTick = toSeconds?.let {
            minOf(recordingStartTick + (it * 100).toInt(), dataEnd)
        } ?: dataEnd
        // Both bounds were clamped, so the start can only pass the end when the requested window
        // lies entirely outside the data.
        if (startTick > endTick) {
            throw ToolException(
                "the time window does not overlap the recording, this " +
                    "telemetry covers ${dataStart.toTelemetrySeconds(recordingStartTick)} to " +
                    "${dataEnd.toTelemetrySeconds(recordingStartTick)} seconds since recording start")
        }
        // The interval is in ticks. Dividing by 100.0 gives the sampling interval
        // in seconds.
        val intervalTicks = TimeRange.pointInterval(startTick.toLong(), endTick.toLong(), maxPoints).toInt()

        val json = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(json).use { generator ->
            generator.writeStartObject()
            generator.writeStringProperty("telemetry", series.name)
            generator.writeStringProperty("name", series.label)
            generator.writeStringProperty("kind", series.kind)
            writeNonBlankString(generator, "unit", series.unit)
            TimeRange.writeTimeRange(generator, startTick.toTelemetrySeconds(recordingStartTick), endTick.toTelemetrySeconds(recordingStartTick), intervalTicks / 100.0)
            generator.writeArrayPropertyStart("lines")
            for (line in lines) {
                generator.writeStartObject()
                generator.writeStringProperty("name", line.lineLabel)
                writeStats(generator, computeStats(series, line, startTick, endTick))
                generator.writeArrayPropertyStart("points")
                writeSeriesPoints(generator, series, line, recordingStartTick, startTick, endTick, intervalTicks)
                generator.writeEndArray()
                generator.writeEndObject()
            }
            generator.writeEndArray()
            generator.writeEndObject()
        }
        return json.toString()
    }

    // Bucketed points of one line on the sampling grid: the window start is a bucket origin,
    // and stretches without values produce no rows.
    private fun writeSeriesPoints(generator: JsonGenerator, series: TelemetrySeries, line: TelemetryLine, recordingStartTick: Int, startTick: Int, endTick: Int, intervalTicks: Int) {
        val data = line.data
        val timeline = data.timeline
        val values = data.values
        var min = Double.MAX_VALUE
        var max = -Double.MAX_VALUE
        var sum = 0.0
        var count = 0
        var bucketStart = startTick
        var hasBucket = false

        fun flush() {
            if (!hasBucket) return
            hasBucket = false
            if (count == 0) return  // buckets without values produce no row
            generator.writeStartObject()
            // The row time is the bucket start, not the time of any sample.
            writeNumberField(generator, "t", bucketStart.toTelemetrySeconds(recordingStartTick))
            writeNumberField(generator, "v", sum / count)
            // min/max are only written when they differ, so a bucket with a single or constant
            // value carries just `v`.
            if (max > min) {
                writeNumberField(generator, "min", min)
                writeNumberField(generator, "max", max)
            }
            generator.writeEndObject()
        }

        for (i in 0 until data.count.toInt()) {
            val tick = timeline.tickAt(i)
            // The break below relies on the timeline ticks being in ascending order.
            if (tick < startTick) continue
            if (tick > endTick) break
            // Close the previous bucket before a tick past its end can open the next one.
            if (hasBucket && tick >= bucketStart + intervalTicks) flush()
            // A bucket opens even when the tick's value turns out to be null. flush() then drops
            // it because its count stays 0.
            if (!hasBucket) {
                // Buckets are aligned on the window start, not on the first tick. For example,
                // with startTick 1000, interval 50 and tick 1137, the bucket starts at 1000 + (137
                // / 50) * 50 = 1100. Empty stretches skip whole buckets and produce no rows. The
                // integer division needs intervalTicks to be positive.
                bucketStart = startTick + ((tick - startTick) / intervalTicks) * intervalTicks
                hasBucket = true
                min = Double.MAX_VALUE
                max = -Double.MAX_VALUE
                sum = 0.0
                count = 0
            }
            val value = series.toPercent(values.valueAt(i)) ?: continue
            min = minOf(min, value)
            max = maxOf(max, value)
            sum += value
            count++
        }
        // The last open bucket is never flushed inside the loop.
        flush()
    }
}
