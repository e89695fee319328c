/*
 * Answers session queries by turning a PerformanceDataType into requests to the dump session
 * context and post-processing the trees that come back. selectThreads resolves the thread scope
 * first, and the invocation, payload and find-thread paths all reuse it. Returned trees pass
 * through ProbeFilters, using the class registry and the snapshot session's excluded methods. When
 * results exist and all threads are selected, they also pass through ResultFilter.runQuery.
 * Categories, probes, cached values, stable ids and the state filter come from the snapshot
 * session, while recording-kind answers come from RecordedCalls of the context.
 */
package com.zendeno.frontend.mcp.support

import com.zendeno.agent.probe.ProbeInfo
import com.zendeno.core.analysis.AnalysisSettings
import com.zendeno.core.model.aggregation.AggregationType
import com.zendeno.core.comm.RequestType
import com.zendeno.core.data.classes.ClassRegistry
import com.zendeno.core.comm.data.InvocationTreeData
import com.zendeno.core.comm.data.PayloadTreeData
import com.zendeno.core.analysis.threads.ThreadBreakdown
import com.zendeno.core.comm.request.FindThreadRequest
import com.zendeno.core.comm.request.FindThreadsRequest
import com.zendeno.core.comm.request.InvocationTreeRequest
import com.zendeno.core.comm.request.PayloadTreeRequest
import com.zendeno.core.comm.request.RecordingType
import com.zendeno.core.comm.request.SortOrder
import com.zendeno.core.comm.request.ThreadFilterRequest
import com.zendeno.core.filter.FilterSpec
import com.zendeno.core.model.CallNode
import com.zendeno.core.calltree.CallTree
import com.zendeno.core.analysis.RecordedCalls
import com.zendeno.core.model.StackFrameRecord
import com.zendeno.core.model.ThreadInfo
import com.zendeno.core.session.DumpSession
import com.zendeno.frontend.mcp.config.CallerResolver

/**
 * Serves session queries from a snapshot. Every data request goes to the dump session [context].
 */
class SessionDataProvider(
    @get:JvmName("session") val session: SnapshotSession,
    @get:JvmName("context") val context: DumpSession,
) : Session {

    // null selects all threads
    private fun selectThreads(scope: ThreadScope): Set<ThreadInfo>? = when (scope) {
        is ThreadScope.SingleScope -> {
            // Only a non-virtual thread with the id matches, so a virtual thread's id ends in
            // ToolException instead of an empty set.
            context.threads.threads()
                .firstOrNull { it.threadId == scope.threadId && !it.isVirtual }
                ?.let { setOf(it) }
                ?: throw ToolException(
                    "no thread with id ${scope.threadId} in this snapshot - use a threadId from threads.list")
        }
        is ThreadScope.GroupScope -> {
            // Collects every platform thread in the named group and throws when none match, so a
            // scope never yields an empty set; null stays reserved for all threads.
            context.threads.threads()
                .filterTo(mutableSetOf()) { !it.isVirtual && it.groupName == scope.groupName }
                .ifEmpty { throw ToolException(
                    "no thread group '${scope.groupName}' in this snapshot - use a group value from " +
                        "threads.list rows (platform threads only, virtual threads have no groups)") }
        }
        is ThreadScope.VirtualScope -> {
            // Takes every virtual thread and fails when the snapshot has none.
            context.threads.threads()
                .filterTo(mutableSetOf()) { it.isVirtual }
                .ifEmpty { throw ToolException("no virtual threads in this snapshot, 'virtual' cannot be applied") }
        }
        is ThreadScope.AllScope -> null
    }

    /**
     * selectThreads runs here, so an unknown thread id or group throws ToolException before any
     * request reaches the context.
     */
    private fun buildRequest(dataType: PerformanceDataType): InvocationTreeRequest {
        // The thread status structure becomes the request's filters, and the aggregation comes
        // from the data type unchanged.
        val filters = dataType.threadStatus.structure
        return InvocationTreeRequest(
            dataType.aggregation,
            null,
            selectThreads(dataType.threadSelection),
            null,
            null,
            filters,
            true
        )
    }

    fun findThread(dataType: PerformanceDataType, frames: List<StackFrameRecord>): ThreadBreakdown {
        // The context's reply is cast to ThreadBreakdown, so any other reply type fails with
        // ClassCastException.
        return context.request(RequestType.FIND_THREAD, FindThreadRequest(frames, buildRequest(dataType))) as ThreadBreakdown
    }

    fun findThreads(dataType: PerformanceDataType, frames: List<StackFrameRecord>): ThreadBreakdown {
        // Uses the same aggregation, thread set and status structure as buildRequest, with
        // SortOrder.DEFAULT.
        var filterRequest = ThreadFilterRequest(dataType.aggregation, selectThreads(dataType.threadSelection), null, dataType.threadStatus.structure, SortOrder.DEFAULT, true, null)
        return context.request(RequestType.FIND_THREADS, FindThreadsRequest(frames, filterRequest)) as ThreadBreakdown
    }

    override fun loadTree(dataType: PerformanceDataType): CallNode {
        // The default subsystem gives an invocation tree, and any other subsystem gives a payload
        // tree.
        return if (dataType.isDefaultSubsystem) loadInvocationTree(dataType)
        else loadPayloadTree(dataType)
    }

    override val hasResults: Boolean
        get() = ResultFilter.hasResults(session)

    // with existing results and all threads selected, the tree is passed through the result query
    private fun loadInvocationTree(dataType: PerformanceDataType): CallNode {
        // Query mode needs both conditions; for example, a GroupScope request made while results
        // exist still loads the plain tree.
        val hasResults = ResultFilter.hasResults(session) && dataType.threadSelection is ThreadScope.AllScope
        val request = buildRequest(dataType).withQueryMode(hasResults)
        val data = context.request(RequestType.INVOCATION_TREE, request) as InvocationTreeData
        val tree = data.tree
        // Nodes are prepared only on the non-query path, before filtering.
        if (!hasResults) prepareNodes(tree)
        val result = buildResult(tree, dataType)
        // The second runQuery argument is true for invocation trees (false in the payload path),
        // and the third is the negated primary-recording flag.
        return if (hasResults) ResultFilter.runQuery(result, true, !isPrimaryRecording, this) else result
    }

    private fun loadPayloadTree(dataType: PerformanceDataType): CallNode {
        // Unlike invocation trees, payload trees also need call tree data (needsStackData) before
        // the result query is used.
        val hasResults = ResultFilter.hasResults(session) && dataType.threadSelection is ThreadScope.AllScope && dataType.needsStackData
        // The probe is null when getProbe finds no probe for this subsystem in the data source.
        val probe = dataType.subsystem.getProbe(context.snapshot.probeSource())
        // A missing probe sends null for both probe id and name.
        val request = PayloadTreeRequest(dataType.aggregation, selectThreads(dataType.threadSelection), dataType.resolveMetric, probe?.id, probe?.name, true)
            .withQueryMode(hasResults)
        val data = context.request(RequestType.PAYLOAD_TREE, request) as PayloadTreeData
        val node = buildResult(data.tree, dataType)
        // Without results, the filtered node is cast to CallTree so both branches feed
        // applyMethodFilters.
        val tree = if (hasResults) ResultFilter.runQuery(node, false, !isPrimaryRecording, this) else node as CallTree
        // Method filters run after the optional query, so both branches get them.
        return ProbeFilters.applyMethodFilters(tree, dataType)
    }

    private fun buildResult(tree: CallTree, dataType: PerformanceDataType): CallNode {
        val node = tree as CallNode
        val classRegistry = context.classRegistry
        // Here the primary flag comes from the context's recordingType by identity comparison, not
        // from the session property.
        val isPrimaryRecording = context.recordingType === RecordingType.PRIMARY
        // Having no probe config means no class filters are applied.
        val excludedMethods = session.createFilter().excludedMethods()
        return ProbeFilters.applyFilter(node, dataType, classRegistry, isPrimaryRecording, excludedMethods)
    }

    private fun prepareNodes(node: CallNode) {
        node.prepare()
        // Preparation runs depth-first, parent before children; recursion depth equals tree depth.
        node.children().forEach { prepareNodes(it) }
    }

    override val categories: Collection<Subsystem>
        get() = session.categories

    /** Instrumented trees (a .jps "callTree") are in µs with invocation counts; all others count samples. */
    override fun usesSamples(): Boolean = !RecordedCalls.of(context).isInstrumented()

    override val analysisSettings: AnalysisSettings get() = context.classRegistry.defaultSettings()

    /**
     * Counts as samples only for CPU on a non-instrumented recording; CPU on an instrumented
     * recording gives false.
     */
    override fun samplesFor(subsystem: Subsystem) = subsystem == Subsystem.CPU && usesSamples()

    /** The all-states invocation tree of [subsystem], for the leak view of control objects. */
    fun loadInvocationTree(subsystem: Subsystem): CallNode =
        loadTree(PerformanceDataType(subsystem, PerformanceView.CALL_TREE, ThreadStateFilter.ALL, AggregationType.DEFAULT, ""))

    /**
     * Complements hasStacks: an instrumented recording has invocation counts and no stacks, and a
     * sampled one the reverse.
     */
    override fun hasInvocationCounts(): Boolean = RecordedCalls.of(context).isInstrumented()

    override fun hasStacks(): Boolean = !RecordedCalls.of(context).isInstrumented()

    /** The stand-in host inlines no async executions: 0 while inline async is recorded, else null. */
    override fun inlinedExecutionSites(): Int? = if (hasResults) 0 else null

    /**
     * Starts as null and is not assigned anywhere in this class.
     */
    override var threadCount: Int? = null

    override fun probe(subsystem: Subsystem): ProbeInfo {
        // A subsystem without a probe entry gets a new default ProbeInfo rather than null.
        return session.probes[subsystem] ?: ProbeInfo()
    }

    override fun categoryRequired(subsystem: Subsystem) {
        if (!session.categories.contains(subsystem)) {
            // When the probe config names a trigger method for the subsystem, the error explains
            // that trigger; otherwise it lists the categories present.
            val triggerMethod = CallerResolver.findTriggerMethodFor(session.probeConfig, subsystem)
            if (triggerMethod != null)
                throw ToolException("The snapshot does not contain ${subsystem.displayName} data. Recording of ${subsystem.displayName} at startup was disabled because it is scoped to the method trigger " +
                    "on '$triggerMethod' - the method was not entered during the recording, or the method spec did not match any method.")
            throw ToolException("The snapshot does not contain ${subsystem.displayName} data. (${session.categories})")
        }
    }

    /**
     * A heap dump is available only when the snapshot holds one.
     */
    override val hasHeapDump: Boolean get() = context.heap() != null

    override fun <C> getCachedValue(variant: SessionVariant, function: () -> C): C {
        // Caching and cache lifetime are handled by the snapshot session, keyed by variant.
        return session.getCachedValue(variant, function)
    }

    override fun classRegistry(): ClassRegistry {
        return context.classRegistry
    }

    override val stateFilter: ToolStateFilter get() = session.stateFilter

    override fun repeatTracker(): RepeatTracker {
        return session.tracker
    }

    override fun createFilter(): FilterSpec {
        return session.createFilter()
    }

    /**
     * Read from the session, which is what loadInvocationTree and loadPayloadTree pass to
     * runQuery.
     */
    override val isPrimaryRecording: Boolean; get() { return session.isPrimaryRecording }

    fun getSession(): SnapshotSession {
        return session
    }

    fun getContext(): DumpSession {
        return context
    }

    override fun register(variant: SessionVariant, internalId: Int): Long {
        // Maps a variant and internal id to a Long that lookup turns back into both parts.
        return session.registerId(variant, internalId)
    }

    @Throws(ToolException::class)
    override fun lookup(id: Long): SessionStableIdContent {
        // Unknown ids raise ToolException from the session.
        return session.lookupId(id)
    }
}
