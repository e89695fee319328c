/*
 * Builds hotspot reports for one performance data type of a session, optionally diffed against a
 * baseline session, and returns them as JSON. buildHotspotData loads and transforms the call tree,
 * prunes unlabeled nodes, optionally merges in a baseline diff tree, applies cutoffs and registers
 * an expansion id per entry. The result is cached per session and data type, in a map keyed only
 * by whether a comparison session was given. toJson renders the top-level list from that cache,
 * while toNodeJson and findNodeById resolve entries by the expansion ids registered during that
 * build. toNodeJson then reports one method's callers and outgoing boundary nodes, merging
 * baseline boundary nodes by name in diff mode.
 */
package com.zendeno.frontend.mcp.hotspots

import com.zendeno.core.analysis.AnalysisSettings
import com.zendeno.core.analysis.CallTreeSearch
import com.zendeno.core.analysis.transform.CallTreeTransformer
import com.zendeno.core.data.classes.ClassRegistry
import com.zendeno.core.data.classes.ClassResolver
import com.zendeno.core.data.views.AttachStatus
import com.zendeno.core.model.aggregation.AggregationType
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.CallNode
import com.zendeno.core.tree.FrameType
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.PerformanceDataType
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.ProbeFilters
import com.zendeno.frontend.mcp.support.parseDataset
import com.zendeno.frontend.mcp.support.writeDeltaRow
import com.zendeno.frontend.mcp.support.writeNonZeroInt
import com.zendeno.frontend.mcp.support.writeStringField

import java.io.StringWriter

import kotlin.math.abs

import tools.jackson.databind.JsonNode

object HotspotReports {

    /**
     * The caller's warning joined with the capped-split warning serves both as the report's
     * warning text and as the memo key for the parsed JSON stored on the cached HotspotData.
     */
    fun toJson(dataType: PerformanceDataType, session: Session, compareTo: Session?, warning: String?): JsonNode {
        val d = computeHotspotData(dataType, session, compareTo)
        val cacheKey = CallTreeSupport.joinNonBlank(warning, CallTreeSupport.cappedSplitWarning(d.cappedSplitRemedies))
        // Reuse happens only when the stored key equals the new one; a different warning
        // re-renders and overwrites both json and cacheKey.
        d.json?.takeIf { d.cacheKey == cacheKey }?.let { return it }

        val report = HotspotReport.toJson(
            dataType,
            dataType.resolveUnit(session.usesSamples()),
            d.totalMicros,
            d.baselineTotalMicros,
            d.hotspotBelowCutoff,
            d.treeNodes,
            cacheKey,
        )
        val parsed: JsonNode = parseDataset(report)
        d.json = parsed
        d.cacheKey = cacheKey
        return parsed
    }

    /**
     * The inner map holds one entry for non-diff and one for diff, so the true entry is reused for
     * any comparison session passed later.
     */
    private fun computeHotspotData(dataType: PerformanceDataType, session: Session, compareTo: Session?): HotspotData =
        session.getCachedValue(dataType) { HashMap<Boolean, HotspotData>() }.getOrPut(compareTo != null) { buildHotspotData(compareTo, session, dataType) }

    /**
     * Pruning runs first, so the root total written back with setTotalValue reflects the tree
     * after unlabeled, non-hidden nodes are removed; each top-level child is then normalized.
     */
    private fun prepareCallTree(node: CallNode, session: Session) {
        removeMatching(node) { isUnlabeledNonHiddenNode(session, it) }
        node.setTotalValue(node.totalValue())

        val it = node.children().iterator()
        while (it.hasNext()) {
            HotspotReport.normalize(it.next())
        }
    }

    /**
     * Throws ToolException when no cached entry has this expansion id or the entry has no source
     * node; the label falls back to the entry's name when describeMethod yields null.
     */
    fun toNodeJson(id: Long, dataType: PerformanceDataType, session: Session, compareTo: Session?): String {
        val isDiff = compareTo != null
        val d = computeHotspotData(dataType, session, compareTo)
        val entry = d.treeNodes.find { it.expansionId == id } ?: throw ToolException("id $id not found")

        val methodNode = entry.sourceNode ?: throw ToolException("call tree for $id not found")
        val classInfo = session.classRegistry().lookup(methodNode.methodId())
        val methodLabel = ProbeFilters.describeMethod(classInfo) ?: entry.name

        val methodBuilder = HotspotTreeBuilder(session.classRegistry(), session.classRegistry().defaultSettings())
        val (rawOutgoing, rawOutgoingBelowCutoff) = methodBuilder.collectHotspots(
            d.callTree, classInfo, entry.value, d.includeCount, isDiff, dataType)

        val outgoingList: List<CallTreeNode>
        val outgoingBelowCutoff: Int
        if (compareTo != null) {
            // baselineTree is non-null here because the diff cache entry is only ever built with a
            // comparison session, which sets baselineRoot.
            val (baselineOutgoing, _) = HotspotTreeBuilder(session.classRegistry(), session.classRegistry().defaultSettings()).collectHotspots(
                d.baselineTree!!, classInfo, entry.baseMicros, d.includeCount, true, dataType)
            val (merged, mergeBelowCutoff) = mergeBaseline(rawOutgoing, baselineOutgoing,
                maxOf((methodNode as MergedNode).baseValue, methodNode.baseValue + methodNode.value), d.includeCount)
            outgoingList = merged
            outgoingBelowCutoff = mergeBelowCutoff
        } else {
            outgoingList = rawOutgoing
            outgoingBelowCutoff = rawOutgoingBelowCutoff
        }

        val callerNodes: List<CallTreeNode>
        val callerBelowCutoff: Int
        if (compareTo != null) {
            callerNodes = CallTreeBuilder.createCallTree(dataType, methodNode, session, d.includeCount).tree.children
            // In diff mode the callers' below-cutoff count comes from the method node's folded
            // child count instead of a collectHotspots result.
            callerBelowCutoff = methodNode.foldedChildCount
        } else {
            val (orig, origBelowCutoff) = HotspotReport.collectHotspots(
                dataType, methodNode, entry.value, 0, 0, d.includeCount, session.classRegistry())
            callerNodes = orig
            callerBelowCutoff = origBelowCutoff
        }

        // Fields are streamed in a fixed order; the callers array is always written, while
        // outgoingBoundaryNodes is omitted when the list is empty.
        val sw = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(sw).use { gen ->
            gen.writeStartObject()

            writeStringField(gen, "warning", CallTreeSupport.cappedSplitWarning(d.cappedSplitRemedies))
            gen.writeStringProperty("subsystem", dataType.subsystem.title)
            writeThreadProperties(gen, dataType)
            // The property name is the entry's labelOverride when set, otherwise "method".
            gen.writeStringProperty(entry.labelOverride ?: "method", methodLabel)
            // Non-merged nodes report a baseline of 0, and the count is passed only when
            // includeCount holds.
            writeDeltaRow(gen, methodNode.value, (methodNode as? MergedNode)?.baseValue ?: 0L,
                if (d.includeCount) methodNode.count else null, isDiff, null, dataType.resolveUnit(session.usesSamples()))

            writeNonZeroInt(gen, "callersBelowCutoff", callerBelowCutoff)
            gen.writeArrayPropertyStart("callers")
            // Callers and outgoing nodes both use entry.value as the reference total and differ
            // only in the boolean flag passed to writeTo.
            callerNodes.forEach { it.writeTo(gen, isDiff, true, entry.value, dataType.resolveUnit(session.usesSamples())) }
            gen.writeEndArray()

            writeNonZeroInt(gen, "outgoingBoundaryNodesBelowCutoff", outgoingBelowCutoff)
            if (outgoingList.isNotEmpty()) {
                gen.writeArrayPropertyStart("outgoingBoundaryNodes")
                outgoingList.forEach { it.writeTo(gen, isDiff, false, entry.value, dataType.resolveUnit(session.usesSamples())) }
                gen.writeEndArray()
            }

            gen.writeEndObject()
        }
        return sw.toString()
    }

    /** Merges current and baseline boundary nodes by name with sub-cutoff filtering; preserves
     *  below-cutoff counts so per-node output can surface them. */
    private fun mergeBaseline(
        current: List<CallTreeNode>,
        baseline: List<CallTreeNode>,
        total: Long,
        includeCount: Boolean,
    ): Pair<List<CallTreeNode>, Int> {
        // Example: total 10000 with a diffCutoffPercentage of 1 gives a cutoff of 100.
        val cutoff = (total * CallTreeSupport.diffCutoffPercentage / 100).toLong()
        // With duplicate baseline names, the last one wins; entries are removed as they match, so
        // what remains afterwards is baseline-only names.
        val baselineByName = baseline.associateByTo(HashMap()) { it.name }
        val meaningful = mutableListOf<CallTreeNode>()
        var belowCutoff = 0

        for (cur in current) {
            val base = baselineByName.remove(cur.name)
            val baseValue = base?.value ?: 0L
            // A name is dropped only when both sides are under the cutoff; current 50 against
            // baseline 500 is kept as a change.
            if (baseValue < cutoff && cur.value < cutoff) { belowCutoff++; continue }

            // In these nodes count carries the invocation count, matching how collectHotspots
            // builds them.
            val valueDiff = cur.value - baseValue
            val countDiff = if (includeCount) (cur.count ?: 0L) - (base?.count ?: 0L) else null
            meaningful.add(CallTreeNode(cur.name, valueDiff, countDiff, baseValue, 0L, 0, 0, 0, emptyList(), 0, 0, emptyList(), null))
        }
        // Names found only in the baseline become entries whose value is the negated baseline
        // value and whose count is negated likewise.
        for (base in baselineByName.values) {
            if (base.value < cutoff) { belowCutoff++; continue }
            meaningful.add(CallTreeNode(base.name, -base.value, if (includeCount) -(base.count ?: 0L) else null, base.value, 0L, 0, 0, 0, emptyList(), 0, 0, emptyList(), null))
        }

        // Second pass relative to the largest absolute change: maxAbs 5000 with cutoffPercentage 2
        // gives minAbs 100, so |value| 99 is dropped. An empty list yields maxAbs 0 and nothing is
        // removed. The returned count adds these drops to the first pass.
        val maxAbs = meaningful.maxOfOrNull { abs(it.value) } ?: 0L
        val minAbs = maxAbs * CallTreeSupport.cutoffPercentage / 100
        val filtered = meaningful.filter { abs(it.value) >= minAbs }
        return filtered to (belowCutoff + meaningful.size - filtered.size)
    }

    /**
     * Searches only the non-diff cache entry, building it on first use.
     */
    fun findNodeById(id: Long, dataType: PerformanceDataType, session: Session): CallTreeNode? =
        computeHotspotData(dataType, session, null).treeNodes.find { it.expansionId == id }

    /**
     * json and cacheKey are declared in the body, so they stay out of the data class's equals,
     * hashCode and copy and act purely as toJson's mutable memo.
     */
    private data class HotspotData(
        val treeNodes: List<CallTreeNode>,
        val totalMicros: Long,
        val baselineTotalMicros: Long?,
        val hotspotBelowCutoff: Int,
        val includeCount: Boolean,
        val callTree: CallNode,
        val baselineTree: CallNode?,
        val cappedSplitRemedies: Set<String> = emptySet(),
    ) {
        var json: JsonNode? = null
        var cacheKey: String? = null
    }

    /**
     * Sum of the positive, filterable direct children of the node; buildHotspotData takes its
     * non-diff cutoff as a percentage of this.
     */
    private fun sumFilteredValue(node: CallNode, lookup: ClassResolver): Long =
        node.children().asSequence().filter { isHotspotCandidate(lookup, it) }.sumOf { it.value }

    /**
     * A node whose class lookup returns null counts as not hidden, so it is pruned whenever it
     * also has no method label.
     */
    private fun isUnlabeledNonHiddenNode(session: Session, node: CallNode): Boolean {
        val classInfo = session.classRegistry().lookup(node.methodId())
        return CallTreeSupport.methodLabel(classInfo, session.classRegistry()) == null
                && classInfo?.details()?.frameType() != FrameType.HIDDEN
    }

    /**
     * Both conditions must hold: a strictly positive value and a resolved class that ProbeFilters
     * accepts.
     */
    private fun isHotspotCandidate(lookup: ClassResolver, node: CallNode): Boolean =
        node.value > 0L && lookup.resolve(node.methodId()).let { ProbeFilters.isFilterable(it) }

    /**
     * The baseline tree is transformed with the comparison session's registry but the current
     * session's default settings.
     */
    private fun buildHotspotData(compareTo: Session?, session: Session, dataType: PerformanceDataType): HotspotData {
        val current = session.loadTree(dataType)
        var callTree = CallTreeTransformer(session.classRegistry(), session.classRegistry().defaultSettings(), false)
            .transform(current, AttachStatus.NONE, false, false, null)
        prepareCallTree(callTree, session)

        var baseline: CallNode? = null
        var baselineRoot: CallNode? = null
        if (compareTo != null) {
            val base = compareTo.loadTree(dataType)
            baselineRoot = base
            baseline = CallTreeTransformer(compareTo.classRegistry(), session.classRegistry().defaultSettings(), false)
                .transform(base, AttachStatus.NONE, false, false, null)
            prepareCallTree(baseline, compareTo)
            // From here callTree is the diff tree, while current still refers to the loaded tree,
            // which is what HotspotData stores as callTree.
            callTree = DiffTreeBuilder.buildDiffTree(callTree, baseline, dataType.metricId)
        }

        // Diff mode keeps every node (cutoff 0); otherwise, with a candidate sum of 50000 and a
        // 0.5 percent setting, the cutoff is 250.
        val cutoff = if (compareTo != null) 0L else (sumFilteredValue(callTree, session.classRegistry()) * CallTreeSupport.hotspotCutoffPercentage / 100).toLong()
        // Counts are only included when both sessions qualify and the data type tracks thread status.
        val includeCount = session.hasInvocationCounts() && (compareTo?.hasInvocationCounts() ?: true) && dataType.threadStatus.isEnabled

        val built = CallTreeSupport.buildTree(dataType, callTree, session.classRegistry(), cutoff, 0, 3, includeCount, false)

        // Register each entry's expansion id by its 1-based position
        built.nodes.forEachIndexed { i, entry -> entry.expansionId = session.register(dataType, i + 1) }

        // The root's totalValue() is used only when its own value is 0 and stacks, non-default
        // aggregation or a filter apply; otherwise the root's own value is used.
        val total = if (current.value == 0L && (session.hasStacks() || dataType.aggregation != AggregationType.DEFAULT || dataType.filter.isNotEmpty())) current.totalValue() else current.value

        // The same rule applies to the baseline, checking the comparison session's stacks; without
        // a baseline this stays null.
        val baselineTotal = baselineRoot?.let { root ->
            if (root.value == 0L && (compareTo?.hasStacks() == true || dataType.aggregation != AggregationType.DEFAULT || dataType.filter.isNotEmpty()))
                root.totalValue()
            else
                root.value
        }
        return HotspotData(built.nodes, total, baselineTotal, built.belowCutOff, includeCount, current, baselineRoot, built.cappedSplitRemedies)
    }

    /**
     * Subclasses CallTreeTransformer to reuse its registry(), isRelevant and excludedValue when
     * reading a method's callees.
     */
    private class HotspotTreeBuilder(
        classRegistry: ClassRegistry,
        settings: AnalysisSettings,
    ) : CallTreeTransformer(classRegistry, settings, false) {

        /**
         * Candidates exist only when the descriptor search returns a root with exactly one child;
         * that child's children are skipped if irrelevant, unlabeled, or non-positive after
         * excludedValue is subtracted. AGGREGATED frames get the aggregation's display name as
         * label override.
         */
        fun collectHotspots(node: CallNode, classInfo: ClassInfo?, totalMicros: Long, includeCount: Boolean, isDiff: Boolean, dataType: PerformanceDataType): Pair<List<CallTreeNode>, Int> {
            val nodes = mutableListOf<CallTreeNode>()

            if (classInfo != null) {
                val searchResult = CallTreeSearch().search(node, classInfo.descriptor(), false, false)
                if (!searchResult.isEmpty()) {
                    val searchNode = searchResult.root()
                    if (searchNode.childCount == 1) {
                        for (child in searchNode.childAt(0).children()) {
                            if (!isRelevant(child)) continue
                            val childClassInfo = registry().lookup(child.methodId())
                            val label = ProbeFilters.describeMethod(childClassInfo) ?: continue
                            val value = child.value - excludedValue(child, false)
                            if (value <= 0L) continue
                            val callTreeNode = CallTreeNode(label, value, if (includeCount) child.count else null,
                                child.baselineValue, 0L, 0, 0, 0, emptyList(), 0, 0, emptyList(), null)
                            if (childClassInfo?.details()?.frameType() == FrameType.AGGREGATED) {
                                callTreeNode.labelOverride = dataType.aggregation.displayName()
                            }
                            nodes.add(callTreeNode)
                        }
                    }
                }
            }

            val sorted = nodes.sortedWith { a, b -> b.value.compareTo(a.value) }
            // Diff callers receive the full sorted list with no below-cutoff count, since
            // mergeBaseline applies its own cutoffs.
            if (isDiff) return sorted to 0

            val sum = sorted.sumOf { it.value }
            // When the children sum to more than totalMicros, nothing is returned and the
            // below-cutoff count is 0.
            if (sum > totalMicros) return emptyList<CallTreeNode>() to 0

            val minValue = totalMicros * CallTreeSupport.cutoffPercentage / 100
            // Example: 12 sorted nodes with a maximum of 10, where 2 of the first 10 are at or
            // under minValue, keep 8 and report 4 below cutoff.
            val kept = sorted.take(CallTreeSupport.maximumNodeCount).filter { it.value > minValue }
            return kept to (sorted.size - kept.size)
        }
    }
}
