/*
 * Builds JSON call trees for a profiling session, either alone or as a diff against a baseline
 * session. The public entry points call buildTreeData, which keeps one fully expanded tree per
 * request and per comparison flag. It builds that tree through createTreeData and createCallTree,
 * which expand every node above a value cutoff breadth-first and give each node a negative
 * expansion id. buildChildren then trims that tree to the visible part under nesting and
 * below-hot-path depth caps, and registers ids only for nodes whose children were hidden.
 * writeCallTreeJson streams the result, and the root view's JSON is cached together with the
 * warning text it was built with.
 */
package com.zendeno.frontend.mcp.hotspots

import com.zendeno.core.tree.FrameType
import com.zendeno.core.tree.LineKind
import com.zendeno.core.model.CallNode as TreeNode
import com.zendeno.frontend.mcp.support.CounterUnit
import com.zendeno.frontend.mcp.support.IdRegistry
import com.zendeno.frontend.mcp.support.PerformanceDataType
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.ThreadScope
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.toJsonNode
import com.zendeno.frontend.mcp.support.writePercentField
import com.zendeno.frontend.mcp.support.writeStringField
import tools.jackson.databind.JsonNode
import java.io.StringWriter
import java.util.Collections
import java.util.EnumSet
import java.util.IdentityHashMap
import java.util.LinkedHashSet
import kotlin.math.abs

/**
 * Builds call trees from recorded trees, optionally as a diff against a baseline, and writes them
 * as JSON with expandable nodes.
 */
object CallTreeBuilder {

    /**
     * JSON property names that writeCallTreeJson writes.
     */
    const val SUBSYSTEM_KEY = "subsystem"
    const val TOTAL_PERCENT_CHANGE_KEY = "totalPercentChange"
    const val CALL_TREE_KEY = "callTree"
    const val EXPANDED_ID_KEY = "expandedId"

    /**
     * Read once when the object is initialised; a missing or non-integer property gives 1. With a
     * root value of 50000 and the default of 1, payloads under 500 fall below the cutoff.
     */
    private val PAYLOAD_CUTOFF_PERCENTAGE =
        System.getProperty("zendeno.payloadCutoffPercentage", "").toIntOrNull() ?: 1
    /**
     * Marks the remainder node as not expandable. It differs from 0, which buildChildren gives to
     * nodes without hidden children, and from the -2, -3, … ids that createCallTree assigns.
     */
    private const val NO_ID = -1L

    /**
     * Warning added to the call-tree output when async inlining was active but no async
     * execution was inlined.
     */
    private const val ASYNC_INLINING_WARNING =
        "async inlining was active, but no async executions were inlined - " +
            "the tracked handoffs may happen in classes outside the recording scope, or the workload " +
            "did not exercise them"

    /**
     * Split types that count as merge origins in markSplitMatches.
     */
    private val SPLIT_REMEDIES = EnumSet.of(
        SplitMode.URL_SPLIT, SplitMode.RMI_SPLIT, SplitMode.KAFKA_SPLIT,
        SplitMode.CUSTOM_SPLIT, SplitMode.JAVASCRIPT_SPLIT
    )

    /**
     * Null when inlined executions were found or async inlining did not apply, so joinNonBlank
     * simply leaves it out.
     */
    private fun asyncWarning(data: CallTreeData): String? =
        if (data.asyncWithoutStitches) ASYNC_INLINING_WARNING else null

    /**
     * Builds the visible children of [parentNode].
     * Stops at nesting level 100 and once [levelsBelowHotPath] levels whose share of [totalTime] is below
     * the hot-path percentage have been passed.
     *
     * Returns (visibleChildren, hiddenCount) where hiddenCount is the number of children that
     * were not built.
     */
    fun buildChildren(
        dataType: PerformanceDataType,
        parentNode: CallTreeNode,
        totalTime: Long,
        nestingLevel: Int,
        levelsBelowHotPath: Int,
        idRegistry: IdRegistry,
        absoluteValues: Boolean
    ): Pair<List<CallTreeNode>, Int> {
        // Past this depth nothing is built, and every child of the parent is reported as hidden so
        // the parent can still be expanded later.
        if (nestingLevel == 100) {
            // Hard stop
            return emptyList<CallTreeNode>() to parentNode.children.size
        }
        // The same cut-off for branches that have already passed too many low-share levels.
        if (levelsBelowHotPath >= CallTreeSupport.depthBelowHotPath) {
            // Depth cap for levels below the hot path
            return emptyList<CallTreeNode>() to parentNode.children.size
        }

        // Levels whose share of the total is below the hot-path percentage count toward the depth cap
        val isBelowHotPath = nestingLevel > 0 &&
            totalTime != 0L &&
            selectTime(parentNode, absoluteValues) * 100 / totalTime < CallTreeSupport.hotPathPercentage

        // Integer division truncates: a parent of 49 within a total of 1000 gives 49*100/1000 = 4.
        // With a hot-path percentage of 5 that level counts, and its children inherit the
        // incremented counter. The top level (nesting 0) never counts, and a zero total is skipped
        // to avoid division by zero.
        val levelsBelowHotPathForChildren = if (isBelowHotPath) levelsBelowHotPath + 1 else levelsBelowHotPath

        // Each child's subtree is built first, so that its hidden count is known before its id is
        // chosen.
        val children = parentNode.children
            .map { child ->
                val builtChildren = buildChildren(
                    dataType, child, totalTime,
                    nestingLevel + 1, levelsBelowHotPathForChildren,
                    idRegistry, absoluteValues
                )
                // Nonzero only when one of the early returns above stopped the recursion directly
                // below this child.
                val hiddenChildren = builtChildren.second

                // Assign ID for drill-down if there are hidden children to expand
                val id = if (hiddenChildren > 0) {
                    // Node IDs are registered only for nodes that can be expanded.
                    idRegistry.register(dataType, child.expansionId.toInt())
                } else {
                    // Zero tells the client there is nothing further to expand.
                    0L
                }

                // Builds a new node instead of changing the cached one, so the full tree in
                // CallTreeData stays the same for later calls.
                CallTreeNode(
                    name = child.name,
                    value = child.value,
                    count = child.count,
                    baseMicros = child.baseMicros,
                    expansionId = id,
                    stitchedCount = child.stitchedCount,
                    mergedCount = child.mergedCount,
                    belowCutoffCount = child.belowCutoffCount,
                    children = builtChildren.first,
                    expandableChildren = hiddenChildren,
                    payloadsBelowCutoff = child.payloadsBelowCutoff,
                    payloads = child.payloads,
                    sourceNode = null,
                    absoluteTotal = child.absoluteTotal
                ).also {
                    // These properties are not constructor parameters, so they are copied
                    // separately.
                    it.exceptionalRun = child.exceptionalRun
                    it.type = child.type
                    it.labelOverride = child.labelOverride
                    it.splitId = child.splitId
                }
            }

        // All children were built at this level, so none are hidden. Hidden counts come only from
        // the two early returns.
        return children to 0
    }

    /**
     * The outer cache is kept on the session per request. The inner map's key is only whether a
     * baseline was given.
     */
    private fun buildTreeData(request: PerformanceDataType, result: Session, baselineResult: Session?): CallTreeData {
        // cached by the result for this request, apart for a comparison
        return result.getCachedValue(request) { HashMap<Boolean, CallTreeData>() }
            .getOrPut(baselineResult != null) { createTreeData(request, result, baselineResult) }
    }

    /** Total time of a recording tree plus the time of all its payloads, at [metricId]. */
    private fun totalTime(tree: TreeNode, metricId: Int): Long =
        tree.ownTime() + (tree.payloads()?.sumOf { it.getTime(metricId) } ?: 0L)

    fun createCallTree(
        request: PerformanceDataType,
        root: TreeNode,
        result: Session,
        includeCount: Boolean
    ): CreatedCallTree {
        // A MergedNode root marks a diff tree. Diff trees use no value cutoffs, because their values
        // can be negative or cancel out.
        val isDiff = root is MergedNode
        // Cutoff as a share of the root value: a root of 20000 with a cutoff percentage of 2 gives
        // 400.
        val cutoff = if (isDiff) 0L else root.value * CallTreeSupport.cutoffPercentage / 100
        val expandCutoff = if (isDiff) 0L else root.value * PAYLOAD_CUTOFF_PERCENTAGE / 100

        // Splits the root's payloads into those kept and a count of those under the payload
        // cutoff.
        val (payloads, belowCutoff) = CallTreeSupport.summarizePayloads(root, expandCutoff, request.metricId)
        // The root has no name and is not written itself; only its children reach the JSON.
        val rootNode = CallTreeNode(
            name = "",
            value = root.value,
            count = if (includeCount) root.invocationCount().toLong() else null,
            baseMicros = root.baselineValue,
            expansionId = 0,
            stitchedCount = 0,
            mergedCount = 0,
            belowCutoffCount = root.foldedChildCount,
            children = emptyList(),
            expandableChildren = 0,
            payloadsBelowCutoff = belowCutoff + root.prunedPayloadCount,
            payloads = payloads,
            sourceNode = root
        )
        // Null when no split setting is active, so no node is built top-down.
        val markedSplitNodes = markSplitTargets(result, root)

        // True when stack data for all threads was requested but the session inlined no execution
        // sites.
        val asyncWithoutStitches = request.needsStackData &&
            request.threadSelection == ThreadScope.AllScope &&
            result.inlinedExecutionSites() == 0

        // Incremental ID assignment for drill-down: -2, -3, ...
        var currentId = -2L
        // Collects remedy names from every expanded node without duplicates, in the order first
        // seen.
        val cappedSplitRemedies = LinkedHashSet<String>()

        // Used as a FIFO queue, so the tree is expanded breadth-first, down to every node the
        // cutoffs let through.
        val stack = mutableListOf<CallTreeNode>(rootNode)
        while (stack.isNotEmpty()) {
            val node = stack.removeFirst()
            // Only the root asks for up to three top nodes. sourceNode must be set on every queued
            // node.
            val childData = CallTreeSupport.buildTree(
                request,
                node.sourceNode!!,
                result.classRegistry(),
                cutoff,
                expandCutoff,
                maximumTopNodes = if (node == rootNode) 3 else 0,
                includeCount = includeCount,
                collapseRecursions = true,
                topDown = markedSplitNodes?.contains(node.sourceNode!!) == true
            )
            // Payloads are merged, and their below-cutoff count is added, before the children are
            // attached.
            cappedSplitRemedies += childData.cappedSplitRemedies
            node.mergePayloads(childData.filteredPayloads)
            if (childData.filteredPayloadsBelowCutoff > 0) {
                node.payloadsBelowCutoff += childData.filteredPayloadsBelowCutoff
            }
            // Ids follow dequeue order: the root gets -2 and its first child -3, so each node in
            // one tree gets a distinct id.
            node.expansionId = currentId--
            node.children = childData.nodes
            node.belowCutoffCount += childData.belowCutOff
            // The new children are queued so that their own subtrees are expanded later.
            stack.addAll(childData.nodes)
        }

        // Add expandable remainder node if there are payloads or prefiltered children (the latter not in diff trees)
        if (rootNode.payloads.isNotEmpty() || (rootNode.payloadsBelowCutoff > 0 && !isDiff)) {
            val rootChildren = rootNode.children
            // The remainder node is appended after the real children and cannot be expanded. In a
            // diff its values are the sums of the payloads.
            rootNode.children = rootChildren + if (isDiff) {
                CallTreeNode(
                    name = "unrecorded or filtered calls",
                    value = rootNode.payloads.sumOf { it.micros },
                    count = rootNode.payloads.sumOf { it.count },
                    baseMicros = rootNode.payloads.sumOf { it.absoluteMicros },
                    expansionId = NO_ID,
                    stitchedCount = 0,
                    mergedCount = 0,
                    belowCutoffCount = 0,
                    children = emptyList(),
                    expandableChildren = 0,
                    payloadsBelowCutoff = rootNode.payloadsBelowCutoff,
                    payloads = rootNode.payloads,
                    sourceNode = null
                )
            } else {
                // With a root of 1000 and children of 600 and 300, the remainder is 100. The
                // count is kept only when it is positive and counts are included.
                val unaccountedValue = rootNode.value - rootChildren.sumOf { it.value }
                // With a root count of 50 and child counts of 30 and 25, this gives -5, and the
                // count is then left out.
                val unaccountedCount = (rootNode.count ?: 0L) - rootChildren.sumOf { it.count ?: 0L }
                CallTreeNode(
                    name = "unrecorded or filtered calls",
                    value = unaccountedValue,
                    count = (if (includeCount && unaccountedCount > 0L) unaccountedCount else null),
                    baseMicros = 0,
                    expansionId = NO_ID,
                    stitchedCount = 0,
                    mergedCount = 0,
                    belowCutoffCount = 0,
                    children = emptyList(),
                    expandableChildren = 0,
                    payloadsBelowCutoff = rootNode.payloadsBelowCutoff,
                    payloads = rootNode.payloads,
                    sourceNode = null
                )
            }
        }

        // Only diff trees need absoluteTotal, because selectTime uses it when comparing.
        if (isDiff) {
            propagateMaxTotal(rootNode)
        }

        return CreatedCallTree(
            rootNode,
            cappedSplitRemedies,
            asyncWithoutStitches
        )
    }

    // Sets each node's absolute total to the larger of its own absolute value and the
    // largest absolute total among its children.
    private fun propagateMaxTotal(node: CallTreeNode) {
        // Post-order: children are finished first. For a node value of -50 and child totals of 30
        // and 80, the node's total is 80.
        val max = node.children.maxOfOrNull {
            // The recursive call runs inside the selector, so each child's total is final before
            // it is read.
            propagateMaxTotal(it)
            it.absoluteTotal
        } ?: 0L
        // Absolute value because diff values can be negative.
        node.absoluteTotal = maxOf(abs(node.value), max)
    }

    /**
     * Returns the root view. resultWarning comes first in the combined warning.
     */
    fun buildJson(request: PerformanceDataType, result: Session, baselineResult: Session?, resultWarning: String?): JsonNode {
        val data = buildTreeData(request, result, baselineResult)
        // Combines the caller's warning, the async warning and the capped-split warning, skipping
        // blank parts.
        val warning = CallTreeSupport.joinNonBlank(
            CallTreeSupport.joinNonBlank(resultWarning, asyncWarning(data)),
            CallTreeSupport.cappedSplitWarning(data.cappedSplitRemedies)
        )
        // resultWarning can change between calls, so the cached JSON is reused only when the
        // combined warning matches the one it was built with.
        data.cachedJson?.takeIf { data.cachedKey == warning }?.let { return it }

        val comparison = baselineResult != null
        // The share base for the hot-path test; in a comparison it is the largest absolute total,
        // not the net value.
        val elapsedTime = selectTime(data.tree, comparison)
        val children = buildChildren(
            request, data.tree, elapsedTime, 0, 0, result, comparison
        ).first

        // The unit depends on whether the default subsystem uses samples.
        val unit = request.resolveUnit(request.isDefaultSubsystem && result.usesSamples())
        // The JSON totals come from the recorded tree totals including payloads, not from
        // elapsedTime.
        val json = writeCallTreeJson(
            request, unit, data.totalMicros, data.baselineTotalMicros,
            children, null, warning, data.inlinedSites
        ).toJsonNode()
        data.cachedJson = json
        data.cachedKey = warning
        return json
    }

    /**
     * expandedId is only echoed back in the output; the lookup uses nodeId.
     */
    fun buildCallTreeJson(expandedId: Long, nodeId: Int, request: PerformanceDataType, result: Session, baselineResult: Session?): String {
        val data = buildTreeData(request, result, baselineResult)
        // Fails when the id belongs to no node in the cached tree for this request and comparison
        // flag.
        val expandedChild = data.tree.findById(nodeId.toLong())
            ?: throw ToolException("requested call tree for id $expandedId not found")

        val comparison = baselineResult != null
        // Shares are measured against the expanded node, and nesting starts again at 0, so both
        // depth caps start afresh below it.
        val totalTime = selectTime(expandedChild, comparison)
        val children = buildChildren(
            request, expandedChild, totalTime, 0, 0, result, comparison
        ).first
        val unit = request.resolveUnit(request.isDefaultSubsystem && result.usesSamples())
        // resultWarning is not part of an expansion response.
        val warnings = CallTreeSupport.joinNonBlank(
            asyncWarning(data),
            CallTreeSupport.cappedSplitWarning(data.cappedSplitRemedies)
        )
        return writeCallTreeJson(
            request, unit, data.totalMicros, data.baselineTotalMicros,
            children, expandedId, warnings, data.inlinedSites
        )
    }

    /**
     * Always searches the non-comparison tree, even when a diff tree is cached.
     */
    fun findNode(nodeId: Long, request: PerformanceDataType, result: Session): CallTreeNode? {
        val tree = buildTreeData(request, result, null).tree
        return tree.findById(nodeId)
    }

    private fun writeCallTreeJson(
        request: PerformanceDataType,
        unit: CounterUnit,
        elapsedTime: Long,
        baselineElapsedTime: Long?,
        children: List<CallTreeNode>,
        expandedNodeId: Long?,
        warnings: String?,
        inlinedExecutionSites: Int?
    ): String {
        val writer = StringWriter()
        // A non-null baseline total means diff output.
        val comparison = baselineElapsedTime != null
        com.zendeno.frontend.mcp.ZendeNoMcpServer.jsonMapper.createGenerator(writer).use { generator ->
            generator.writeStartObject()
            // Written through the helper because the combined warning may be null.
            generator.writeStringField("warning", warnings)
            if (inlinedExecutionSites != null) {
                generator.writeNumberProperty("inlinedExecutionSites", inlinedExecutionSites)
            }
            generator.writeStringProperty(SUBSYSTEM_KEY, request.subsystem.title)

            writeThreadProperties(generator, request)

            // Output expandedId when this is an expansion response, otherwise output timing based on unit
            if (expandedNodeId != null) {
                // An expansion response carries the expanded id and no totals.
                generator.writeNumberProperty(EXPANDED_ID_KEY, expandedNodeId)
            } else if (comparison) {
                generator.writeNumberProperty(unit.baselineTotalKey, baselineElapsedTime)
                // The percentage change is left out when the baseline total is 0, since it would
                // divide by zero.
                if (baselineElapsedTime != 0L) {
                    generator.writePercentField(elapsedTime - baselineElapsedTime, baselineElapsedTime,
                        TOTAL_PERCENT_CHANGE_KEY)
                }
            } else {
                generator.writeNumberProperty(unit.totalKey, elapsedTime)
            }

            // Output callTree array
            generator.writeArrayPropertyStart(CALL_TREE_KEY)
            for (child in children) {
                // elapsedTime is passed as the reference total to every top-level node.
                child.writeTo(generator, comparison, false, elapsedTime, unit)
            }
            generator.writeEndArray()

            generator.writeEndObject()
        }
        return writer.toString()
    }

    private fun selectTime(node: CallTreeNode, absoluteValues: Boolean): Long =
        if (absoluteValues) node.absoluteTotal else node.value

    /**
     * Collects the nodes of [root] whose subtree contains a split or merge point that the active
     * settings of [result] make relevant, or returns null when no such setting is active.
     */
    private fun markSplitTargets(result: Session, root: TreeNode): MutableSet<TreeNode>? {
        // Four separate settings can each make split points relevant; the last three come from the
        // probe configuration, which is only reachable when the session is a SessionDataProvider.
        val merged = result.hasResults
        val probe = (result as? SessionDataProvider)?.getSession()?.probeConfig
        val userland = probe?.isInlineAsyncTracking == true
        val framework = probe?.exceptionalMethodSettings?.methods?.isNotEmpty() == true
        val mergeOrigins = probe?.splitMethods?.methods?.any { it.settings.label != null || it.settings.isEnabled } == true
        // null, rather than an empty set, tells createCallTree that no check is needed.
        if (!merged && !userland && !framework && !mergeOrigins) return null

        // Identity set, so nodes that are equal but distinct are tracked separately.
        val hitNodes = Collections.newSetFromMap(IdentityHashMap<TreeNode, Boolean>())
        markSplitMatches(result, merged, userland, framework, mergeOrigins, hitNodes, root)
        return hitNodes
    }

    private fun markSplitMatches(
        result: Session,
        merged: Boolean,
        userland: Boolean,
        framework: Boolean,
        mergeOrigins: Boolean,
        hitNodes: MutableSet<TreeNode>,
        node: TreeNode
    ): Boolean {
        val location = result.classRegistry().lookup(node.methodId())
        // Each active setting adds its own test: a synthetic line in an async frame, any async
        // frame, a merge-mode line code, or a split type in SPLIT_REMEDIES.
        var inSplit = (merged && location?.frame()?.frameType() == FrameType.ASYNC &&
                LineKind.fromLineNumber(node.lineNumber) == LineKind.SYNTHETIC) ||
            (userland && FrameType.isAsync(location?.frame()?.frameType())) ||
            (framework && MergeMode.fromCode(node.lineNumber) != null) ||
            (mergeOrigins && CallTreeSupport.splitTypeOf(location, node.lineNumber) in SPLIT_REMEDIES)
        // Every child is visited even after a match, so every matching descendant is marked.
        for (child in node.children()) {
            if (markSplitMatches(result, merged, userland, framework, mergeOrigins, hitNodes, child)) inSplit = true
        }
        // A node is added when it or any descendant matched, so the whole path from the root to
        // each match is marked.
        if (inSplit) hitNodes.add(node)
        return inSplit
    }

    private fun createTreeData(
        request: PerformanceDataType,
        result: Session,
        baselineResult: Session?
    ): CallTreeData {
        val metricId = request.metricId
        // Both the recorded and the baseline tree are collapsed the same way before use.
        val tree = CallTreeSupport.collapseChain(result.loadTree(request))
        // The total includes payload time, so it can be larger than the tree's own value.
        val totalMicros = totalTime(tree, metricId)
        // Null outside all-thread stack requests, and then the property is not written.
        val inlinedSites = if (request.needsStackData && request.threadSelection == ThreadScope.AllScope) {
            result.inlinedExecutionSites()
        } else {
            null
        }
        return if (baselineResult != null) {
            val baseline = CallTreeSupport.collapseChain(baselineResult.loadTree(request))
            // The diff tree's root is a MergedNode, which switches createCallTree into diff mode.
            val comparison = DiffTreeBuilder.buildDiffTree(tree, baseline, request.metricId)
            // Probe subsystems always include counts. CPU trees include them only when both
            // results have CPU times (instrumentation) and CPU is enabled.
            val includeCount = request.subsystem != Subsystem.CPU ||
                (result.hasInvocationCounts() && baselineResult.hasInvocationCounts() && request.threadStatus.isEnabled)
            val call = createCallTree(request, comparison, result, includeCount)
            // The baseline total comes from the baseline tree, which makes totalPercentChange
            // possible.
            CallTreeData(call.tree, totalMicros, totalTime(baseline, metricId), call.cappedSplitRemedies, call.asyncWithoutStitches, inlinedSites)
        } else {
            val includeCount = request.subsystem != Subsystem.CPU ||
                (result.hasInvocationCounts() && request.threadStatus.isEnabled)
            val call = createCallTree(request, tree, result, includeCount)

            CallTreeData(call.tree, totalMicros, null, call.cappedSplitRemedies, call.asyncWithoutStitches, inlinedSites)
        }
    }

    /**
     * One cached result per request and comparison flag. The cache fields are declared in the
     * body, so equals and copy ignore them.
     */
    private data class CallTreeData(
        val tree: CallTreeNode,
        val totalMicros: Long,
        val baselineTotalMicros: Long?,
        val cappedSplitRemedies: Set<String>,
        val asyncWithoutStitches: Boolean,
        val inlinedSites: Int?
    ) {
        // JSON built for the root view, kept together with the warning it was built with
        var cachedJson: JsonNode? = null
        /**
         * Holds the warning that was used to build cachedJson.
         */
        var cachedKey: String? = null
    }

    /**
     * Result of createCallTree before the totals are added.
     */
    data class CreatedCallTree(
        val tree: CallTreeNode,
        val cappedSplitRemedies: Set<String>,
        val asyncWithoutStitches: Boolean
    )
}
