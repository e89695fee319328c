package com.zendeno.frontend.mcp.hotspots

import com.zendeno.agent.probe.labels.ProbeLabels
import com.zendeno.core.naming.NamedNode
import com.zendeno.core.analysis.graph.CallGraphBuilder
import com.zendeno.core.model.CallNode
import com.zendeno.core.tree.TreeNode
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.CounterUnit
import com.zendeno.frontend.mcp.support.PerformanceDataType
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.parseDataset
import com.zendeno.frontend.mcp.support.writeDeltaRow
import com.zendeno.frontend.mcp.support.writeNonZeroInt
import java.io.StringWriter
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.JsonNode

/**
 * Builds the probe hotspot report and the callers of a single hotspot, for a single dataset or as a
 * diff against a baseline. The aggregated hotspot data is computed once per session and data type;
 * the rendered report node is kept on it together with the key it was rendered for.
 */
internal object ProbeHotspotReport {

    /** Renders the hotspot report, a diff against [baseline] if one is given. Reuses the cached node while the key matches. */
    fun hotspotsJson(dataType: PerformanceDataType, session: Session, baseline: Session?, keyPrefix: String?): JsonNode {
        val data = loadData(dataType, session, baseline)
        val notice = data.consolidationNotice(dataType.subsystem, dataType.resolveUnit(samples = false))
        // the cache key includes the consolidation notice
        val key = CallTreeSupport.joinNonBlank(keyPrefix, notice)
        // The node is reused only if both the prefix and the consolidation notice are unchanged.
        data.cachedNode?.let { node ->
            if (data.cachedKey == key) return node
        }
        // The 1-based index passed to register matches the rank used by callersJson.
        val list = data.hotspots.mapIndexed { index, hotspot ->
            val expansionId = if (dataType.subsystem.isAvailable) session.register(dataType, index + 1)
                else 0L
            CallTreeNode(
                (hotspot as NamedNode).name, hotspot.value, hotspot.count, (hotspot as CallNode).baselineValue, expansionId,
                0, 0, 0, emptyList(), 0, 0, emptyList(), null
            ).also { row ->
                if (row.name == ProbeLabels.consolidatedLabel()) row.type = SplitMode.CONSOLIDATED
            }
        }
        val node = parseDataset(
            HotspotReport.toJson(dataType, dataType.resolveUnit(samples = false), data.totalMicros, data.baselineTotalMicros, data.hotspotsBelowCutoff, list, key)
        )
        // The node and key are stored on the hotspot data cached for this session and data type,
        // so later calls with the same key skip rendering.
        data.cachedNode = node
        data.cachedKey = key
        return node
    }

    private fun loadData(dataType: PerformanceDataType, session: Session, baseline: Session?): ProbeHotspotData =
        if (baseline != null) buildHotspotData(baseline, session, dataType)
        else session.getCachedValue(dataType) { buildHotspotData(null, session, dataType) }

    /** Renders the callers of one hotspot, given by its 1-based [rank] in the hotspot list. */
    fun callersJson(hotspotId: Long, rank: Int, dataType: PerformanceDataType, session: Session, baseline: Session?): String {
        val isDiff = baseline != null
        val data = loadData(dataType, session, baseline)
        // The rank is 1-based, so rank 0 or a rank past the list end throws. The id appears only
        // in the message.
        val hotspot = data.hotspots.getOrNull(rank - 1)
            ?: throw ToolException("could not locate hotspot $hotspotId")

        val callers: List<CallTreeNode>
        val belowCutoff: Int
        if (isDiff) {
            callers = CallTreeBuilder.createCallTree(dataType, hotspot as CallNode, session, true).tree.children
            belowCutoff = hotspot.foldedChildCount
        } else {
            val pair = HotspotReport.collectHotspots(
                dataType, hotspot as CallNode, hotspot.value, 0, 0, true,
                session.classRegistry(), true
            )
            callers = pair.first
            belowCutoff = pair.second
        }

        val writer = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(writer).use { jsonGenerator ->
            writeCallers(
                jsonGenerator, isDiff, hotspot, belowCutoff, dataType, callers
            )
        }
        // The generator is closed by use before this read, so all output has been flushed.
        return writer.toString()
    }

    /**
     * Sorts descending by value (by count if all values are zero), ties by name. Diff lists are returned whole.
     * Otherwise at most the maximum node count is kept; of those, the ones above the cutoff share if there are
     * more of them than the minimum payload count, else the first minimum payload count.
     */
    fun <T> topHotspots(
        candidates: List<T>,
        isDiff: Boolean,
        valueSelector: (T) -> Long,
        countSelector: (T) -> Long,
        nameSelector: (T) -> String?
    ): List<T> {
        // On an empty list this is true, so the list is sorted by count and an empty list comes
        // back.
        val allZero = candidates.all { valueSelector(it) == 0L }
        val comparator =
            if (allZero) {
                compareByDescending(countSelector).thenBy(nameSelector)
            } else {
                compareByDescending(valueSelector).thenBy(nameSelector)
            }
        val sorted = candidates.sortedWith(comparator)

        if (isDiff) return sorted
        if (allZero) return sorted.take(CallTreeSupport.maximumNodeCount)

        val totalValue = candidates.sumOf { valueSelector(it) }
        // The cutoff is a share of the summed values of all candidates, not just the kept ones.
        // For example, values summing to 10,000 with a percentage of 1 give a cutoff of 100, and
        // rows at exactly 100 fall below it.
        val cutoff = (totalValue * CallTreeSupport.hotspotCutoffPercentage / 100).toLong()

        val capped = sorted.take(CallTreeSupport.maximumNodeCount)
        val count = capped.count { valueSelector(it) > cutoff }

        // When too few rows clear the cutoff, the first minimum payload count rows are kept
        // anyway, so a flat distribution still yields a report.
        return if (count > CallTreeSupport.minimumPayloadCount) capped.filter { valueSelector(it) > cutoff }
        else capped.take(CallTreeSupport.minimumPayloadCount)
    }

    /** Time of [node] plus the [metricIndex] time of its payloads. */
    private fun totalTime(node: TreeNode, metricIndex: Int): Long =
        node.baseTime() + node.payloads().sumOf { it.getTime(metricIndex) }

    /**
     * Builds and normalizes the aggregated hotspot tree of [store], diffed against [baseline] if given,
     * and selects the reported hotspots from it.
     */
    private fun buildHotspotData(
        baseline: Session?,
        store: Session,
        dataType: PerformanceDataType
    ): ProbeHotspotData {
        // Throws if the session has no root node for this data type.
        val probeNode = store.loadTree(dataType)
        val positive = CallGraphBuilder(store.classRegistry(), store.analysisSettings, false)
            .build(probeNode, dataType.resolveMetric, store.samplesFor(dataType.subsystem))
            .also { for (c in it.childIterator()) HotspotReport.normalize(c) }
        val isDiff = baseline != null
        val full: TreeNode
        var baselineTotalMicros: Long? = null
        if (baseline != null) {
            val baseProbeNode = baseline.loadTree(dataType)
            val baseFull = CallGraphBuilder(baseline.classRegistry(), store.analysisSettings, false)
                .build(baseProbeNode, dataType.resolveMetric, store.samplesFor(dataType.subsystem))
                .also { for (c in it.childIterator()) HotspotReport.normalize(c) }
            full = DiffTreeBuilder.buildDiffTree(positive, baseFull)
            baselineTotalMicros = totalTime(baseProbeNode, dataType.metricId)
        } else {
            full = positive
        }
        // Only named, non-blank children are candidates; the ones not kept are counted as below
        // the cutoff.
        val all = full.childIterator().asSequence().filter(::isPayloadHotspot).toList()
        val details = topHotspots(
            all, isDiff, ::valueOf, ::countOf, ::nameOf
        )
        // The consolidated row is only looked for among the kept rows, so if the cutoff dropped
        // it, no notice is produced.
        val consolidated = details.firstOrNull { (it as NamedNode).name == ProbeLabels.consolidatedLabel() }
        return ProbeHotspotData(
            details, totalTime(probeNode, dataType.metricId), baselineTotalMicros, all.size - details.size,
            consolidated?.value ?: 0L, consolidated?.count ?: 0L
        )
    }

    private data class ProbeHotspotData(
        val hotspots: List<TreeNode>,
        val totalMicros: Long,
        val baselineTotalMicros: Long?,
        val hotspotsBelowCutoff: Int,
        val consolidatedMicros: Long,
        val consolidatedCount: Long
    ) {
        /** Rendered report, set by [hotspotsJson] and valid while [cachedKey] matches. */
        var cachedNode: JsonNode? = null
        var cachedKey: String? = null

        /** Explains the consolidated payload row, or null if nothing was consolidated. */
        fun consolidationNotice(subsystem: Subsystem, unit: CounterUnit): String? {
            // Both must be positive, which also rules out a division by zero. The share is an
            // integer percent, truncated: 250 of 1,000 gives 25, and 9 of 1,000 gives 0.
            if (consolidatedMicros > 0L && totalMicros > 0L) {
                val share = consolidatedMicros * 100 / totalMicros
                val measure = if (unit == CounterUnit.MICROS) "time" else unit.propertyBase
                val measures = if (unit == CounterUnit.MICROS) "times" else unit.propertyBase
                // The URL normalization hint is only given for the http_server subsystem; for
                // others the text goes straight to raising the cap.
                val normalizeHint = if (subsystem.title == "http_server")
                    "normalize URLs with 'splitType': 'script' (or 'generic') and a resolver script in 'requestResolvers' (or 'genericResolvers') in recordingConfig.advanced.probeConfig, see the zendeno://config/probes resource, or"
                else ""
                return "hotspot payload consolidation is active: the '[Consolidated entries]' row ('type': 'consolidated') merges all payloads beyond the hotspot payload cap and holds " +
                    share + "% of the recorded " + measure + " in " + consolidatedCount + " calls, per-payload " + measures +
                    " are lost. To see them, " + normalizeHint +
                    " raise recordingConfig.advanced.hotspotPayloadCap. Individual events remain available in probe.events."
            }
            return null
        }
    }
}

/** Writes the callers object of [hotspot]. */
private fun writeCallers(
    jsonGenerator: JsonGenerator,
    isDiff: Boolean,
    hotspot: TreeNode,
    callersBelowCutoff: Int,
    dataType: PerformanceDataType,
    callers: List<CallTreeNode>
) {
    jsonGenerator.writeStartObject()
    jsonGenerator.writeStringProperty("subsystem", dataType.subsystem.title)
    writeThreadProperties(jsonGenerator, dataType)
    jsonGenerator.writeStringProperty("name", (hotspot as NamedNode).name)
    val value = hotspot.value
    // A node that is not a MergedNode is written with a base value of zero.
    val baseValue = (hotspot as? MergedNode)?.baseValue ?: 0L
    writeDeltaRow(
        jsonGenerator,
        value,
        baseValue,
        hotspot.totalCount(),
        isDiff,
        null,
        dataType.resolveUnit(samples = false)
    )
    writeNonZeroInt(jsonGenerator, "callersBelowCutoff", callersBelowCutoff)
    jsonGenerator.writeArrayPropertyStart("callers")
    // Each caller is written relative to the hotspot's own value.
    callers.forEach { it.writeTo(jsonGenerator, isDiff, true, hotspot.value, dataType.resolveUnit(samples = false)) }
    jsonGenerator.writeEndArray()
    // The payloadFilter suggestion is only written when neither filter is set.
    if (dataType.filter.isEmpty() && dataType.payloadFilter.isEmpty()) {
        jsonGenerator.writeStringProperty(
            "suggestedNextTools",
            "use a payloadFilter arg with a substring of the descriptions (SQL statements, URLs) to focus on matching hotspots"
        )
    }
    jsonGenerator.writeEndObject()
}

/** A named node with a non-blank name. */
private fun isPayloadHotspot(node: TreeNode?): Boolean =
    node is NamedNode && !node.name.isNullOrBlank()

private fun valueOf(node: TreeNode): Long = node.value

private fun countOf(node: TreeNode): Long = node.count

/**
 * A null name sorts as an empty string.
 */
private fun nameOf(node: TreeNode): String = (node as NamedNode).name ?: ""
