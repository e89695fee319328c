package com.zendeno.frontend.mcp.hotspots

import com.zendeno.core.model.CallNode
import com.zendeno.core.data.classes.ClassRegistry
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.CounterUnit
import com.zendeno.frontend.mcp.support.PerformanceDataType
import com.zendeno.frontend.mcp.support.writeNonZeroInt
import com.zendeno.frontend.mcp.support.writePercentField
import com.zendeno.frontend.mcp.support.writeStringField
import java.io.StringWriter

/**
 * Collects hotspot call trees and serializes them to JSON.
 */
internal object HotspotReport {
    /**
     * The key holding the hotspot list.
     */
    const val hotspotsKey: String = "hotspots"

    /**
     * The key holding the top-level below-cutoff total.
     */
    const val hotspotsBelowCutoffKey: String = "hotspotsBelowCutoff"

    /**
     * The key holding a hotspot's caller list.
     */
    const val callersKey: String = "callers"

    /**
     * The key holding a hotspot entry's below-cutoff caller total.
     */
    const val callersBelowCutoffKey: String = "callersBelowCutoff"

    /**
     * The suggested follow-up for unfiltered default-subsystem results.
     */
    const val frameworkHint = "if framework or JDK classes dominate, use a packageFilter arg to focus on your classes of interest"

    /**
     * The suggested follow-up for unfiltered non-default-subsystem results.
     */
    const val payloadHint = "use a payloadFilter arg with a substring of the descriptions (SQL statements, URLs) to focus on matching hotspots"

    /**
     * Builds the call tree below [node] and descends into each child, stopping at depth 100 or once
     * [CallTreeSupport.depthBelowHotPath] levels lie below the hot path. Nodes dropped by the cutoff are tallied in
     * [CallTreeNode.belowCutoffCount]; with [collectFiltered] an `unrecorded or filtered calls` entry is appended.
     * @param total scale the cutoffs are computed against.
     */
    fun collectHotspots(
        perf: PerformanceDataType,
        node: CallNode,
        total: Long,
        depth: Int,
        depthBelowHotPath: Int,
        includeCount: Boolean,
        registry: ClassRegistry,
        collectFiltered: Boolean = false,
    ): Pair<List<CallTreeNode>, Int> {
        // The root level expands three levels in one build. Deeper recursive calls expand one
        // level each.
        val tree =
            CallTreeSupport.buildTree(
                root = node,
                data = perf,
                classes = registry,
                nodeCutoff = scaleCutoff(total),
                payloadCutoff = 0,
                maximumTopNodes = if (depth == 0) 3 else 1,
                includeCount = includeCount,
                collapseRecursions = true,
            )
        // At the depth limit nothing more is returned. The tree's nodes and its below-cutoff count
        // are reported as folded instead.
        if (depth == 100 || depthBelowHotPath >= CallTreeSupport.depthBelowHotPath) return Pair(emptyList(), tree.belowCutOff + tree.nodes.size)
        // Only levels below the root that hold less than hotPathPercentage of a non-zero total
        // count toward depthBelowHotPath. The percentage uses integer division, so a value of 30
        // against a total of 1000 gives 3. The total > 0 check avoids dividing by zero.
        val applyHotPathPercentage = depth > 0 && total > 0 && node.value * 100 / total < CallTreeSupport.hotPathPercentage
        val nodes =
            tree.nodes.map { child ->
                val sourceNode = child.sourceNode!!
                // A child's folded count is the count returned for its subtree plus the child's
                // own belowCutoffCount.
                val copy =
                    collectHotspots(perf, sourceNode, total, depth + 1, depthBelowHotPath + if (applyHotPathPercentage) 1 else 0, includeCount, registry).let { (kids, folded) ->
                        CallTreeNode(child.name, child.value, child.count, child.baseMicros, 0L, child.stitchedCount, child.mergedCount, folded + child.belowCutoffCount, kids, 0, 0, emptyList(), null)
                    }

                // type, labelOverride and splitId are not constructor arguments, so they are
                // copied onto the new node afterwards.
                copy.also { node ->
                    node.type = child.type
                    node.labelOverride = child.labelOverride
                    node.splitId = child.splitId
                }
            }

        // The recursive calls leave collectFiltered false, so only the top-level call can append
        // this entry. It is appended only when filteredTime is positive.
        val finalNodes = if (collectFiltered && tree.filteredTime > 0) nodes + CallTreeNode("unrecorded or filtered calls", tree.filteredTime, tree.filteredCount, 0L, 0L, 0, 0, 0, emptyList(), 0, 0, emptyList(), null) else nodes
        return Pair(finalNodes, tree.belowCutOff)
    }

    /**
     * Multiplying before dividing keeps precision. With a percentage of 1, a total of 2000 gives a
     * cutoff of 20, and any total below 100 gives 0.
     */
    private fun scaleCutoff(total: Long): Long = total * CallTreeSupport.cutoffPercentage / 100

    /**
     * Serializes [nodes] to JSON. When [baselineTotal] is non-null the report is a baseline comparison and carries the
     * baseline total and, for a non-zero baseline, the signed `totalPercentChange`; otherwise it carries [total] and
     * [hotspotsBelowCutoff] as `hotspotsBelowCutoff`. [warning] is written first, `suggestedNextTools` last.
     */
    fun toJson(
        perf: PerformanceDataType,
        unit: CounterUnit,
        total: Long,
        baselineTotal: Long?,
        hotspotsBelowCutoff: Int,
        nodes: List<CallTreeNode>,
        warning: String?,
    ): String {
        val writer = StringWriter()
        val gen = ZendeNoMcpServer.instance.jsonMapper.createGenerator(writer)
        gen
            .use {
                gen.writeStartObject()
                gen.writeStringField("warning", warning)
                val isDiff = baselineTotal != null
                gen.writeStringProperty("subsystem", perf.subsystem.title)
                writeThreadProperties(gen, perf)
                if (isDiff) {
                    gen.writeNumberProperty(unit.baselineTotalKey, baselineTotal)
                    // A zero baseline is skipped because a percent change over zero is undefined.
                    if (baselineTotal != 0L) gen.writePercentField(total - baselineTotal, baselineTotal, "totalPercentChange")
                } else {
                    gen.writeNumberProperty(unit.totalKey, total)
                    gen.writeNonZeroInt("hotspotsBelowCutoff", hotspotsBelowCutoff)
                }
                gen.writeArrayPropertyStart(hotspotsKey)
                // Default-subsystem entries label their name field "method", and other subsystems
                // use "name".
                nodes.forEach { node -> node.writeTo(gen, isDiff, false, total, unit, if (perf.isDefaultSubsystem) "method" else "name") }
                gen.writeEndArray()
                gen.writeStringField("suggestedNextTools", nextToolsHint(perf))
                gen.writeEndObject()
            }
        // This is read only after use has closed the generator, so buffered output has reached the
        // writer.
        return writer.toString()
    }

    /**
     * The `suggestedNextTools` value: a filter hint while no filter is set, null otherwise.
     */
    private fun nextToolsHint(
        perf: PerformanceDataType,
    ): String? =
        if (perf.isDefaultSubsystem) {
            // The default subsystem checks only the package filter.
            if (perf.filter.isEmpty()) frameworkHint else null
        } else {
            // Other subsystems count either filter as active.
            val filterActive = perf.filter.isNotEmpty() || perf.payloadFilter.isNotEmpty()
            if (filterActive) null else payloadHint
        }

    /**
     * Copies [node]'s children under a temporary root, clears [node] through [SubtreeRemover.removeMatching], then adds
     * the children of the temporary root's [CallTreeSupport.collapseChain] result back to [node].
     */
    fun normalize(node: CallNode) {
        val temp = CallNode(0, 0)
        // The children are copied to the temporary root before removal, because removeMatching
        // with acceptAll clears every child of node.
        node.childIterator().forEach { temp.addChild(it) }
        removeMatching(node) { acceptAll(it) }

        // Only the children of the collapsed root are re-added, so the temporary root itself never
        // appears under node.
        CallTreeSupport.collapseChain(temp).childIterator().forEach { node.addChild(it) }
    }

    private fun acceptAll(child: CallNode): Boolean = true
}
