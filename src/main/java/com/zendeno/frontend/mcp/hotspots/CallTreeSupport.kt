package com.zendeno.frontend.mcp.hotspots

import com.zendeno.core.analysis.ChainResolver
import com.zendeno.core.config.session.ExceptionalTimeType
import com.zendeno.core.data.classes.ClassRegistry
import com.zendeno.core.data.classes.NameTranslator
import com.zendeno.core.model.CallNode
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.tree.FrameType
import com.zendeno.core.tree.LineKind
import com.zendeno.frontend.mcp.support.PerformanceDataType
import com.zendeno.frontend.mcp.support.ProbeFilters
import com.zendeno.frontend.mcp.support.StackFrameFormatter

/**
 * Helpers for building the call tree nodes of MCP responses from a [CallNode] tree.
 */
object CallTreeSupport {

    /** Cutoff percentage for call trees. Overridable via the `zendeno.cutoffPercentage` system property. */
    val cutoffPercentage: Int =
        System.getProperty("zendeno.cutoffPercentage", "").toIntOrNull() ?: 3

    /** Cutoff percentage for hot spots. Overridable via the `zendeno.hotspotCutoffPercentage` system property. */
    val hotspotCutoffPercentage: Double =
        System.getProperty("zendeno.hotspotCutoffPercentage", "").toDoubleOrNull() ?: 1.0

    /** Cutoff percentage for snapshot comparisons. Overridable via the `zendeno.diffCutoffPercentage` system property. */
    val diffCutoffPercentage: Double =
        System.getProperty("zendeno.diffCutoffPercentage", "").toDoubleOrNull() ?: 0.5

    /** Percentage that defines the hot path. Overridable via the `zendeno.hotPathPercentage` system property. */
    val hotPathPercentage: Int =
        System.getProperty("zendeno.hotPathPercentage", "").toIntOrNull() ?: 20

    /** Number of levels shown below the hot path. Overridable via the `zendeno.depthBelowHotPath` system property. */
    val depthBelowHotPath: Int =
        System.getProperty("zendeno.depthBelowHotPath", "").toIntOrNull() ?: 2

    /** Number of payloads of a node that are kept even below the cutoff, see [summarizePayloads]. Overridable via the `zendeno.minimumPayloadCount` system property. */
    val minimumPayloadCount: Int =
        System.getProperty("zendeno.minimumPayloadCount", "").toIntOrNull() ?: 5

    /** Maximum number of nodes per level that are considered, see [buildTree]. Overridable via the `zendeno.maximumNodeCount` system property. */
    val maximumNodeCount: Int =
        System.getProperty("zendeno.maximumNodeCount", "").toIntOrNull() ?: 50

    /** Key of the expansion id of a node. */
    const val EXPANSION_ID = "expansionId"

    /** Key of the children of a node. */
    const val CHILDREN = "children"

    /** Key of the number of children below the cutoff. */
    const val CHILDREN_BELOW_CUTOFF = "childrenBelowCutoff"

    /** Key of the children that can be expanded. */
    const val EXPANDABLE_CHILDREN = "expandableChildren"

    /** Key of the payloads of a node. */
    const val PAYLOADS = "payloads"

    /** Key of the number of payloads below the cutoff. */
    const val PAYLOADS_BELOW_CUTOFF = "payloadsBelowCutoff"

    /** Key of the number of trees stitched in from recursions. */
    const val TREES_STITCHED_IN_FROM_RECURSIONS = "treesStitchedInFromRecursions"

    /** Key of the number of trees merged from recursions. */
    const val TREES_MERGED_FROM_RECURSIONS = "treesMergedFromRecursions"

    /** Key of the exceptional run of a node. */
    const val EXCEPTIONAL_RUN = "exceptionalRun"

    /** Key of the split type of a node, see [SplitMode]. */
    const val TYPE = "type"

    /** Key of the split id of a node. */
    const val SPLIT_ID = "splitId"

    /** Label for calls that are not recorded or that were filtered out. */
    const val UNRECORDED_OR_FILTERED_CALLS_LABEL = "unrecorded or filtered calls"

    /**
     * Result of [buildTree]. [belowCutOff] is the number of nodes that were dropped, [filteredTime],
     * [filteredCount] and [filteredPayloads] are the totals of the nodes that are not shown.
     * [cappedSplitRemedies] holds one remedy hint per capped split (see [splitRemedy]).
     */
    data class TreeNodeResult(
        val nodes: List<CallTreeNode>,
        val belowCutOff: Int,
        val filteredTime: Long,
        val filteredCount: Long?,
        val filteredPayloads: List<CallTreeNode.Payload>,
        val filteredPayloadsBelowCutoff: Int,
        val cappedSplitRemedies: Set<String> = emptySet(),
    )

    /**
     * Builds the call tree nodes for the children of [root]. Children without a label or with a zero value
     * are not shown: their values and payloads are added to the filtered totals of the result and, with
     * [collapseRecursions], their children are processed in their place.
     *
     * The nodes are sorted by descending time and limited to [maximumNodeCount]. Unless [topDown] is set,
     * they are further limited to [maximumTopNodes], or to all nodes at or above
     * [nodeCutoff] if there are more of those.
     *
     * @param payloadCutoff the cutoff for payloads, see [summarizePayloads].
     * @param includeCount whether counts are reported for the nodes and the filtered total.
     */
    fun buildTree(
        data: PerformanceDataType,
        root: CallNode,
        classes: ClassRegistry,
        nodeCutoff: Long,
        payloadCutoff: Long,
        maximumTopNodes: Int,
        includeCount: Boolean,
        collapseRecursions: Boolean,
        topDown: Boolean = false,
    ): TreeNodeResult {
        // For comparison trees counts are reported even if they are zero
        val isDiff = root is MergedNode
        var unaccountedTime: Long = 0
        var unaccountedInvocations: Long = 0
        val unaccountedPayloads = LinkedHashMap<String, CallTreeNode.Payload>()
        var payloadsBelowCutoff = 0
        // One remedy hint per capped split (ordered), see [splitRemedy].
        val cappedSplitRemedies = LinkedHashSet<String>()

        val expanded = mutableListOf<CallTreeNode>()
        val stack = ArrayDeque<CallNode>()
        root.children().asSequence().forEach { stack.add(it) }

        while (stack.isNotEmpty()) {
            val child = stack.removeFirst()
            // Payloads are summarized before the visibility check because a hidden node's payloads
            // still go into the filtered totals below.
            val (payloads, payloadsThisNodeCut) = summarizePayloads(child, payloadCutoff, data.metricId)

            val classInfo = classes.lookup(child.methodId())
            val type = classInfo?.declaringClass()?.frameType()
            // Execution-site frames are labelled by the kind of their line number rather than by a
            // method name.
            val label = if (type == FrameType.EXECUTION_SITE) {
                LineKind.of(child.lineNumber).toString()
            } else {
                methodLabel(classInfo, classes)
            }

            // Only nodes with a label and a non-zero value are shown. A null label comes from
            // methodLabel for frames that are not shown.
            if (label != null && child.value != 0L) {
                // Counts are null unless heap objects are requested. A zero count is still
                // reported for comparison trees.
                val count = if (includeCount && (isDiff || child.count != 0L)) child.count else null
                val call = CallTreeNode(
                    label,
                    child.value,
                    count,
                    child.baselineValue,
                    0L,
                    kindId(child),
                    flagId(child).let { if (it > 1) it else 0 },
                    child.foldedChildCount,
                    emptyList(),
                    0,
                    payloadsThisNodeCut + child.prunedPayloadCount,
                    payloads,
                    child,
                ).apply {
                    exceptionalRun = MergeMode.fromCode(child.lineNumber)
                    this.type = splitTypeOf(classInfo, child.lineNumber)
                    if (this.type == SplitMode.JAVASCRIPT_SPLIT) {
                        splitId = classInfo?.methodName
                    }
                    if (classInfo?.declaringClass()?.frameType() == FrameType.ROOT) {
                        // The root frame shows the category name of the data type instead of its
                        // method name.
                        labelOverride = data.subsystem.title
                    }
                    // Rollup rows are keyed by their aggregation level (class, package or component).
                    if (type == FrameType.AGGREGATED) labelOverride = data.aggregation.displayName()
                    // Identical hints from several capped nodes collapse into one entry, and the
                    // set keeps first-seen order.
                    if (this.type == SplitMode.CAPPED_SPLIT) {
                        cappedSplitRemedies += splitRemedy(classInfo, child.lineNumber)
                    }
                }
                expanded.add(call)
                continue
            }

            // Nodes that are not shown add to the filtered totals
            if (collapseRecursions) {
                // Only the self part is counted, the children are processed in place of this node
                unaccountedTime += child.value - child.childrenValue()
                unaccountedInvocations += (child.invocationCount() - child.childrenInvocationCount()).toLong()
                // The children are appended at the end of the deque and processed after the nodes
                // already queued, so shown nodes from deeper levels join the same flat list.
                child.children().forEach { stack.add(it) }
            } else {
                // Without collapsing, the whole subtree is dropped, so its full value and
                // invocations are counted.
                unaccountedTime += child.value
                unaccountedInvocations += child.invocationCount().toLong()
            }
            payloads.forEach {
                // Payloads of hidden nodes are merged by name into one entry each.
                unaccountedPayloads.getOrPut(it.name) { CallTreeNode.Payload(it.name, 0, 0, 0) }.accumulate(it)
            }
            payloadsBelowCutoff += payloadsThisNodeCut
        }

        /**
         * The maximumNodeCount cap applies before the top-node limit. Sorting uses the signed
         * time, while the cutoff checks below use its magnitude.
         */
        val sorted = expanded.sortedByDescending { it.value }.take(maximumNodeCount)
        val relevantNodes = if (topDown) {
            sorted
        } else {
            // For example, with maximumTopNodes 10, having 14 nodes at or above the cutoff keeps
            // all 14. Having 6 keeps the first 10, including 4 below the cutoff.
            val aboveCutoff = sorted.count { Math.abs(it.value) >= nodeCutoff }
            // All nodes at or above the cutoff are kept, even if there are more of them than requested
            if (aboveCutoff > maximumTopNodes) {
                sorted.filter { Math.abs(it.value) >= nodeCutoff }
            } else {
                sorted.take(maximumTopNodes)
            }
        }

        // Nodes sharing a label are told apart by their method description.
        val methodNameCounts = relevantNodes.groupingBy { it.name }.eachCount()
        /**
         * Only labels that occur more than once among the kept nodes are replaced.
         */
        val ambiguousMethodLabels = methodNameCounts.filter { it.value > 1 }.keys
        return TreeNodeResult(
            nodes = relevantNodes.onEach {
                val jvmFrame = it.sourceNode!!
                // Exceptional-run nodes keep their label. If describeMethod yields null, the
                // shared label stays.
                if (it.exceptionalRun == null && it.name in ambiguousMethodLabels) {
                    it.name = ProbeFilters.describeMethod(classes.lookup(jvmFrame.methodId())) ?: return@onEach
                }
            },
            belowCutOff = expanded.size - relevantNodes.size,
            filteredTime = unaccountedTime,
            filteredCount = unaccountedInvocations.takeIf { includeCount && data.needsHeapSnapshot },
            filteredPayloads = unaccountedPayloads.values.sortedByDescending { it.micros },
            filteredPayloadsBelowCutoff = payloadsBelowCutoff,
            cappedSplitRemedies = cappedSplitRemedies,
        )
    }

    /**
     * Resolves the chain starting at [call] and returns its last node, or [call] itself when the chain
     * is empty or ambiguous.
     */
    fun collapseChain(call: CallNode): CallNode {
        val chain = ChainResolver().resolve(call, 0L, 0, true, false)
        // A non-empty, unambiguous chain is taken to have a last node.
        return if (chain.length() > 0 && !chain.isAmbiguous()) chain.lastNode()!! else call
    }

    /**
     * Summarizes the payloads of [node], sorted by time descending. Payloads below
     * [cutoff] are only kept while there are fewer than [minimumPayloadCount]
     * payloads, the number of the others is returned as second part of the pair.
     */
    fun summarizePayloads(
        node: CallNode,
        cutoff: Long,
        metricId: Int = ExceptionalTimeType.defaultId(),
    ): Pair<List<CallTreeNode.Payload>, Int> {
        val sorted = node.payloads()?.sortedByDescending { it.getTime(metricId) }
        // A null payload list and an empty one both give no payloads and a zero count.
        if (sorted.isNullOrEmpty()) return emptyList<CallTreeNode.Payload>() to 0
        var belowCutoff = 0
        val payloads = buildList<CallTreeNode.Payload> {
            for (payload in sorted) {
                val time = payload.getTime(metricId)
                // The sort is descending, so the first minimumPayloadCount payloads are always
                // kept, whatever their time. For example, with a count of 5, a cutoff of 10 and
                // times 50, 8, 7, 6, 5, 4, 3, the first five are kept and 4 and 3 are counted as
                // below the cutoff (2).
                if (Math.abs(time) < cutoff && size >= minimumPayloadCount) {
                    belowCutoff++
                    continue
                }
                add(
                    CallTreeNode.Payload(
                        payload.description,
                        time,
                        payload.getCount(metricId),
                        if (payload is MergedPayload) payload.baselineMicros else time,
                    )
                )
            }
        }
        return payloads to belowCutoff
    }

    /** Whether the node of [classInfo] is labelled with its class and method name, see [methodLabel]. */
    fun isSplitNode(classInfo: ClassInfo?): Boolean = ProbeFilters.isJvmFrame(classInfo)

    /**
     * How a node is split, derived from its frame type and line number. Null for frames that are not split.
     */
    fun splitTypeOf(classInfo: ClassInfo?, lineNumber: Short): SplitMode? {
        // A capped split takes precedence over every other split type.
        if (classInfo?.declaringClass()?.isSplitCapped() == true) return SplitMode.CAPPED_SPLIT
        if (classInfo?.declaringClass()?.frameType() == FrameType.EXECUTION_SITE &&
            LineKind.of(lineNumber) == LineKind.DEFAULT
        ) {
            return SplitMode.EXECUTION_SITE
        }
        return when (classInfo?.declaringClass()?.frameType()) {
            FrameType.PROBE -> when {
                // The specific line numbers are tested before the ranges. Lines 2 and 12 must stay
                // in step with splitRemedy.
                lineNumber == 0.toShort() || lineNumber == 1.toShort() || lineNumber == 19.toShort() -> SplitMode.URL_SPLIT
                lineNumber == 2.toShort() -> SplitMode.RMI_SPLIT // rmi
                lineNumber == 12.toShort() -> SplitMode.KAFKA_SPLIT // kafka_consumer
                lineNumber == 3.toShort() || lineNumber == 4.toShort() ||
                        lineNumber == 5.toShort() || lineNumber == 6.toShort() ||
                        lineNumber == 11.toShort() -> SplitMode.EXECUTION_SITE
                lineNumber in 20..149 -> SplitMode.URL_SPLIT
                lineNumber in 150..200 -> SplitMode.URL_SPLIT
                // This range matches the custom-probe branch of splitRemedy, which tests only the
                // lower bound.
                lineNumber in 1000..1200 -> SplitMode.CUSTOM_SPLIT // custom probes
                else -> null
            }
            FrameType.METHOD_SPLIT, FrameType.NESTED_METHOD_SPLIT -> SplitMode.METHOD_SPLIT
            FrameType.JAVASCRIPT -> SplitMode.JAVASCRIPT_SPLIT
            else -> null
        }
    }

    /**
     * Display label of a node: the method name, `class.method` for split nodes, or the translated
     * method name for JavaScript frames. Null for frames that are not shown.
     */
    fun methodLabel(classInfo: ClassInfo?, classes: NameTranslator? = null): String? {
        val type = classInfo?.declaringClass()?.frameType()
        return when {
            type == FrameType.ROOT -> classInfo?.methodName
            // JVM frames are checked before the JavaScript type, so the class-qualified form wins
            // for frames that match both.
            ProbeFilters.isJvmFrame(classInfo) -> "${classInfo?.declaringClass()?.className()}.${classInfo?.methodName}"
            type == FrameType.JAVASCRIPT -> classInfo?.methodName?.let { translateLabel(it, classes) }
            else -> if (FrameType.usesMethodName(type)) classInfo?.methodName else null
        }
    }

    /**
     * Translates a raw label into readable form. If there is no translation, or it is blank or
     * unchanged, the label is returned as-is.
     */
    private fun translateLabel(value: String, classes: NameTranslator?): String {
        val mapped = classes?.formatName(value, StackFrameFormatter)
        // A blank translation or one identical to the input falls back to the raw label.
        return if (mapped.isNullOrBlank() || mapped == value) value else mapped
    }

    /**
     * Remedy hint for a capped split of the given frame and line number.
     */
    fun splitRemedy(classInfo: ClassInfo?, lineNumber: Short): String =
        when {
            // Every non-probe frame gets the script hint. The line number checks below apply only
            // to probes, and their order matters because 2 and 12 are tested before the range from
            // 1000 up.
            classInfo?.declaringClass()?.frameType() != FrameType.PROBE ->
                "split method scripts produce these values: reduce their cardinality in the script, or raise advanced.splittingCap"
            lineNumber == 2.toShort() ->
                "for rmi the split values are remote endpoints: choose 'splitType' ip or ipAndPort in recordingConfig.advanced.probeConfig, or raise advanced.splittingCap"
            lineNumber == 12.toShort() ->
                "for kafka_consumer normalize the split value with a 'hotspotScript' script in recordingConfig.advanced.probeConfig"
            lineNumber >= 1000 ->
                "splitting of custom probes is configured in the custom probe definition, not in probeConfig"
            else ->
                "for http_server normalize URLs with 'splitType': 'script' (or 'generic') and a resolver script in 'requestResolvers' (or 'genericResolvers') in recordingConfig.advanced.probeConfig, see the zendeno://config/probes resource"
        }

    /**
     * Warning about capped call tree splitting followed by the given remedy hints, null if there are none.
     */
    fun cappedSplitWarning(remedies: Set<String>): String? =
        if (remedies.isEmpty()) null
        else "call tree splitting was capped: split values beyond the cap are merged into nodes with '$TYPE': 'capped_split' and per-value analysis is lost. " + remedies.joinToString(" ")

    /** Joins the non-null parts of a notice with spaces, null if the result is blank. */
    fun joinNonBlank(vararg parts: String?): String? =
        parts.filterNotNull().joinToString(" ").ifBlank { null }
}
