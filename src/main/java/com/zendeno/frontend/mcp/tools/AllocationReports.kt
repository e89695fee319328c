/*
 * Builds allocation reports from either a session's recorded allocations or a heap dump's
 * allocation data and writes them as JSON hotspot or call-tree datasets. queryAllocation and
 * queryHeapAllocation form an AllocDataType key, fetch or build a TreeResult through
 * provider.getCachedValue, and pass it to renderResult, which registers every written row id with
 * the provider. expandCallers, listObjectsAllocatedAt and allocatedClasses take such an id and
 * resolve it through session.lookup. They rebuild the TreeResult under the same key when needed
 * and map the internal id back to a CallNode or a back trace. The numbering done at build time is
 * therefore the shared contract: a rebuilt tree only answers an id if it numbers its nodes the
 * same way.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.core.comm.RequestType
import com.zendeno.core.model.aggregation.AggregationType
import com.zendeno.core.data.views.AttachStatus
import com.zendeno.core.comm.command.ExpandNodeRequest
import com.zendeno.core.comm.command.RequestContext
import com.zendeno.core.comm.command.ThreadScope
import com.zendeno.core.comm.command.allocation.AllocationClassesRequest
import com.zendeno.core.comm.command.allocation.AllocationTreeRequest
import com.zendeno.core.comm.request.heap.ClassQueryRequest
import com.zendeno.core.comm.command.heap.HeapAllocationHotspotsRequest
import com.zendeno.core.comm.command.heap.HeapAllocationTreeRequest
import com.zendeno.core.comm.command.heap.HeapCallTreeSetRequest
import com.zendeno.core.comm.request.heap.HeapClassesRequest
import com.zendeno.core.comm.command.heap.HeapHotspotSetRequest
import com.zendeno.core.comm.request.heap.HeapItemQueryRequest
import com.zendeno.core.comm.command.heap.HeapSetRequest
import com.zendeno.core.comm.data.AbstractAllocations
import com.zendeno.core.comm.data.AllocationTreeClassesData
import com.zendeno.core.comm.data.ExpandNodeData
import com.zendeno.core.comm.data.HeapDumpAllocationHotspots
import com.zendeno.core.comm.data.HeapDumpClasses
import com.zendeno.core.comm.data.HeapDumpHeapItemData
import com.zendeno.core.comm.data.HeapObjectData
import com.zendeno.core.comm.provider.DataProvider
import com.zendeno.core.model.CallNode
import com.zendeno.core.model.ClassDescriptor
import com.zendeno.core.model.ClassDescriptorRef
import com.zendeno.core.tree.FrameType
import com.zendeno.core.model.ObjectRole
import com.zendeno.core.model.StackFrameRecord
import com.zendeno.core.analysis.transform.CallTreeTransformer
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.dump.HeapDumpTools
import com.zendeno.frontend.mcp.support.AllocDataType
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.SessionVariant
import com.zendeno.frontend.mcp.support.ToolErrors
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.ViewMode
import com.zendeno.frontend.mcp.support.ancestorsMatching
import com.zendeno.frontend.mcp.support.parseDataset
import com.zendeno.frontend.mcp.support.writeLongField

import java.io.StringWriter
import java.util.IdentityHashMap

import kotlin.jvm.internal.Ref

import tools.jackson.core.JsonGenerator
import tools.jackson.databind.JsonNode

/** Allocation hotspots, call trees and their expansions for recordings and heap dumps, rendered as JSON. */
object AllocationReports {

    /**
     * Caps the rows taken at each tree level, the classes listed per site and the instances
     * requested per site.
     */
    private const val TOP_LIMIT = 40
    /**
     * Depth bound for both caller-path collection in collectPaths and caller output in
     * writeCallers.
     */
    private const val MAX_DEPTH = 10
    /**
     * buildNodeTree stops adding children at this depth, so a rendered call tree shows three
     * levels below the root before rows switch to moreAvailable.
     */
    private const val MAX_SCOPE_DEPTH = 3
    /**
     * Handed to the heap allocation tree request in loadScopeTree, together with a leading 0.
     */
    private const val MAX_NODES = 10_000
    /**
     * Shared by both heap loaders when the server returns no root for the requested class scope.
     */
    private const val EMPTY_SCOPE_MESSAGE = "the allocation tree is empty for this scope"

    /** Children of a node, largest value first. */
    private fun sortedChildren(node: CallNode): List<CallNode> =
        (0 until node.childCount).map { node.childAt(it) }.sortedByDescending { it.value }

    /** Allocation hotspots or call tree of the recorded allocations of a session. */
    fun queryAllocation(view: ViewMode, args: Map<*, *>, session: Session, expandedId: Long?): JsonNode {
        // Recorded allocations are read through the session's heap-result provider; ToolErrors
        // raises the allocation-specific message when that provider cannot be obtained.
        val provider = ToolErrors.requireHeapResult(ToolErrors.snapshotUnavailableMessage("allocation"), session)
        // Checked before any request so an empty session gets a message naming the recording
        // option instead of an empty tree.
        if (!provider.session.hasAllocations()) {
            throw ToolException("no allocation data in this session - allocation datasets need a recording with \"recordingConfig\": {\"recordAllocations\": true} or a snapshot that contains one")
        }
        // Recordings have no class scope, so the scope is fixed to "session". The key still
        // separates view and aggregation, so each combination gets its own cached TreeResult and
        // its own id numbering.
        val dataType = AllocDataType(heap = false, view = view, scope = "session", aggregation = PerformanceQuery.parseAggregation(args))
        // The builder runs only when the provider holds no value for this key, so later renders
        // and expansions reuse the same numbered nodes.
        val result = provider.getCachedValue(dataType) { buildTreeFor(provider, dataType, view) }
        return renderResult(dataType, result, provider, expandedId)
    }

    /** Allocation hotspots or call tree of a heap dump, optionally restricted to a class and package scope. */
    fun queryHeapAllocation(view: ViewMode, args: Map<*, *>, session: Session, expandedId: Long?): JsonNode {
        // The tool name is composed as "heap.allocationHotspots" or "heap.allocationCallTree",
        // matching the names used in resolveExpansion's messages.
        val provider = ToolErrors.requireHeapResultSnapshot("heap.allocation" + if (view == ViewMode.HOTSPOTS) "Hotspots" else "CallTree", session)
        if (!provider.session.hasHeapAllocations()) {
            throw ToolException("no allocation data in this heap dump - heap allocation datasets need a heap dump from a session with allocation recording")
        }
        // The scope goes into the cache key, so a query restricted to one class never reuses the
        // nodes of an unrestricted query.
        val scope = scopeKey(args)
        val dataType = AllocDataType(heap = true, view = view, scope = scope, aggregation = PerformanceQuery.parseAggregation(args))
        // Hotspots go through loadHotspots; the call tree view goes through loadScopeTree and then
        // buildTree without the hotspot transform.
        val result = provider.getCachedValue(dataType) { buildFor(view, provider, scope, dataType) }
        return renderResult(dataType, result, provider, expandedId)
    }

    /** Allocation call tree of the recording for the given aggregation. */
    private fun loadAllocationTree(provider: SessionDataProvider, aggregation: AggregationType): CallNode {
        // Requests the tree for all threads with the chosen aggregation.
        val request = AllocationTreeRequest(true, aggregation, ThreadScope.ALL, null, null, null, true, null)
        // Every server request in this object goes through the provider's context cast to
        // DataProvider.
        val dataProvider = provider.context as DataProvider
        // A missing root becomes a tool error rather than an empty dataset.
        return (dataProvider.request(RequestType.ALLOCATION_TREE, request) as AbstractAllocations).root() ?: throw ToolException("the allocation tree is empty for this recording")
    }

    /** Heap allocation tree restricted to the classes of a scope key. */
    private fun loadScopeTree(provider: SessionDataProvider, scope: String, aggregation: AggregationType): CallNode {
        // The scope key is parsed back into class and packageFilter entries and turned into a
        // class set id; 0 means no class restriction.
        val classSetId = resolveScopeClasses(provider, parseScopeKey(scope))
        // Each request gets a fresh RequestContext.
        val request = HeapAllocationTreeRequest(classSetId, aggregation.heapAggregation(), 0, MAX_NODES, null, null).withContext(RequestContext())
        val dataProvider = provider.context as DataProvider
        return (dataProvider.request(RequestType.HEAP_ALLOCATION_TREE, request) as AbstractAllocations).root() ?: throw ToolException(EMPTY_SCOPE_MESSAGE)
    }

    /**
     * Heap allocation hotspots of a scope. The callers of each hotspot are fetched right away and
     * every caller gets an id that maps to its back trace.
     */
    private fun loadHotspots(provider: SessionDataProvider, scope: String, aggregation: AggregationType): TreeResult {
        // Unlike buildTree, the reported total comes from the hotspots response rather than the
        // root's value.
        val (root, total) = loadHotspotNode(provider, resolveScopeClasses(provider, parseScopeKey(scope)), aggregation, emptyList())
        // idToNode and nodeToId are filled together by assignId, so a node and its id can be
        // looked up in both directions. nodeToId is identity-based because CallNode instances are
        // keyed as objects.
        val idToNode = LinkedHashMap<Int, CallNode>()
        val nodeToId = IdentityHashMap<CallNode, Int>()
        // Maps a hotspot row id to the caller tree fetched for it; expandCallers serves hotspot
        // rows from this map.
        val hotspotNodes = LinkedHashMap<Int, CallNode>()
        // Maps each caller id to its frame path, which starts with the hotspot's frame and
        // continues outward through the callers.
        val pathsById = LinkedHashMap<Int, List<StackFrameRecord>>()
        // A single counter is shared by hotspots and callers so their ids never collide. It starts
        // at 1 because the root keeps id 0 and is never registered.
        val nextId = Ref.IntRef()
        nextId.element = 1
        // Rows are numbered in sorted order before any caller. With 40 hotspots the rows get 1 to
        // 40 and caller numbering starts at 41.
        val hotspots = sortedChildren(root).take(TOP_LIMIT).map { hotspotRow ->
            val id = assignId(nextId, idToNode, nodeToId, hotspotRow)
            // Method id 0 marks unrecorded objects, which have no frame to expand.
            if (hotspotRow.methodId() != 0L) {
                val request = ExpandNodeRequest(hotspotRow.methodId())
                val dataProvider = provider.context as DataProvider
                // A null caller tree leaves the row without an entry in hotspotNodes, so
                // expandCallers answers it with an empty callers list.
                val callers = (dataProvider.request(RequestType.EXPAND_NODE, request) as ExpandNodeData).node()
                if (callers != null) hotspotNodes[id] = callers
            }
            // Hotspot rows carry no child TreeNodes; their callers are only written on expansion.
            TreeNode(hotspotRow, id, emptyList())
        }
        // Runs only after every row has its id, so caller ids follow all row ids.
        for ((id, callers) in hotspotNodes) {
            val hotspot = idToNode[id]!!
            // Seeds each path with the hotspot's own frame. A hotspot A with caller B whose caller
            // is C stores [A, B] under B's id and [A, B, C] under C's id.
            collectPaths(pathsById, nextId, idToNode, nodeToId, callers, listOf(StackFrameRecord(hotspot.methodId(), hotspot.lineNumber.toInt())), 0)
        }
        // Root id 0 is a placeholder; idToNode never contains it.
        return TreeResult(TreeNode(root, 0, hotspots), total, idToNode, nodeToId, hotspotNodes, pathsById)
    }

    /** Heap allocation hotspots root together with the total reported by the request. */
    private fun loadHotspotNode(provider: SessionDataProvider, classSetId: Int, aggregation: AggregationType, backTraceNodes: List<Long>): Pair<CallNode, Long> {
        // The list of back-trace node ids is passed through unchanged; loadHotspots passes an
        // empty list.
        val request = HeapAllocationHotspotsRequest(classSetId, aggregation.heapAggregation(), false, backTraceNodes).withContext(RequestContext())
        val dataProvider = provider.context as DataProvider
        val hotspots = dataProvider.request(RequestType.HEAP_ALLOCATION_HOTSPOTS, request) as HeapDumpAllocationHotspots
        val root = hotspots.root() ?: throw ToolException(EMPTY_SCOPE_MESSAGE)
        return Pair(root, hotspots.total())
    }

    /**
     * Numbers the nodes of a server tree for expansion ids. With [hotspots] the tree is first
     * transformed into its hotspot form.
     */
    private fun buildTree(tree: CallNode, provider: SessionDataProvider, hotspots: Boolean): TreeResult {
        // For the hotspot view the transformer output replaces the server tree.
        // updateValue(totalValue()) sets the root's value, which becomes the total reported below.
        val source = if (hotspots) {
            CallTreeTransformer(provider.classRegistry(), provider.classRegistry().defaultSettings(), false)
                .transform(tree, AttachStatus.DEFAULT, false, true, null)
                .also { it.updateValue(it.totalValue()) }
        } else {
            tree
        }
        val idToNode = LinkedHashMap<Int, CallNode>()
        val nodeToId = IdentityHashMap<CallNode, Int>()
        val nextId = Ref.IntRef()
        nextId.element = 1
        // The total is the value of the numbered source root, so in the hotspot view it is the
        // value set by the transform above.
        return TreeResult(buildNodeTree(nextId, idToNode, nodeToId, source, 0), source.value, idToNode, nodeToId)
    }

    /** Rebuilds the tree of an allocation dataset. */
    private fun buildExpansion(dataType: AllocDataType, provider: SessionDataProvider): TreeResult {
        // Repeats the branching of buildTreeFor and buildFor so that a cache miss during expansion
        // rebuilds the same shape and numbering, as long as the server data has not changed.
        val scope = dataType.scope
        return if (!dataType.heap) {
            buildTree(loadAllocationTree(provider, dataType.aggregation), provider, dataType.view == ViewMode.HOTSPOTS)
        } else if (dataType.view == ViewMode.HOTSPOTS) {
            loadHotspots(provider, scope, dataType.aggregation)
        } else {
            buildTree(loadScopeTree(provider, scope, dataType.aggregation), provider, false)
        }
    }

    /**
     * Takes the current counter value as the id, advances the counter and records the node in both
     * maps.
     */
    private fun assignId(nextId: Ref.IntRef, idToNode: MutableMap<Int, CallNode>, nodeToId: MutableMap<CallNode, Int>, node: CallNode): Int {
        val id = nextId.element
        nextId.element = id + 1
        idToNode[id] = node
        nodeToId[node] = id
        return id
    }

    /**
     * Numbers callers depth-first in pre-order, up to TOP_LIMIT per level and MAX_DEPTH levels
     * below the hotspot. Each numbered node gets the full frame path from the hotspot down to it.
     */
    private fun collectPaths(pathsById: MutableMap<Int, List<StackFrameRecord>>, nextId: Ref.IntRef, idToNode: MutableMap<Int, CallNode>, nodeToId: MutableMap<CallNode, Int>, node: CallNode, path: List<StackFrameRecord>, depth: Int) {
        if (depth >= MAX_DEPTH) return
        for (child in sortedChildren(node).take(TOP_LIMIT)) {
            val childPath = path + StackFrameRecord(child.methodId(), child.lineNumber.toInt())
            pathsById[assignId(nextId, idToNode, nodeToId, child)] = childPath
            collectPaths(pathsById, nextId, idToNode, nodeToId, child, childPath, depth + 1)
        }
    }

    /**
     * Numbers in post-order: children receive their ids before their parent. Starting at 1, a root
     * with two leaf children gives the larger child 1, the other 2 and the root 3. Nodes below the
     * depth cap are not numbered at all.
     */
    private fun buildNodeTree(nextId: Ref.IntRef, idToNode: MutableMap<Int, CallNode>, nodeToId: MutableMap<CallNode, Int>, node: CallNode, depth: Int): TreeNode {
        val children = sortedChildren(node)
        val childNodes = if (depth >= MAX_SCOPE_DEPTH) emptyList() else children.take(TOP_LIMIT).map { buildNodeTree(nextId, idToNode, nodeToId, it, depth + 1) }
        val id = nextId.element
        nextId.element = id + 1
        idToNode[id] = node
        nodeToId[node] = id
        return TreeNode(node, id, childNodes)
    }

    /**
     * Query-time builder for recordings; the hotspot flag switches buildTree to the transformed
     * form.
     */
    private fun buildTreeFor(provider: SessionDataProvider, dataType: AllocDataType, view: ViewMode): TreeResult =
        buildTree(loadAllocationTree(provider, dataType.aggregation), provider, view == ViewMode.HOTSPOTS)

    /**
     * Query-time builder for heap dumps; it must stay in step with the heap branches of
     * buildExpansion.
     */
    private fun buildFor(view: ViewMode, provider: SessionDataProvider, scope: String, dataType: AllocDataType): TreeResult =
        if (view == ViewMode.HOTSPOTS) loadHotspots(provider, scope, dataType.aggregation) else buildTree(loadScopeTree(provider, scope, dataType.aggregation), provider, false)

    /**
     * Both delegates cast the variant unchecked; their callers have already confirmed that it is
     * an AllocDataType.
     */
    private fun buildFromHotspots(variant: SessionVariant, provider: SessionDataProvider): TreeResult =
        buildExpansion(variant as AllocDataType, provider)

    private fun buildFromExpansion(variant: SessionVariant, provider: SessionDataProvider): TreeResult =
        buildExpansion(variant as AllocDataType, provider)

    /** Shared result shaping for both allocation modes; [TreeResult.cachedJson] serves repeat calls. */
    private fun renderResult(dataType: AllocDataType, result: TreeResult, provider: SessionDataProvider, expandedId: Long?): JsonNode {
        // Only the plain query output is cached. A render for an expandedId adds that property, so
        // it is rebuilt each time and never stored.
        if (expandedId == null) result.cachedJson?.let { return it }
        // Byte figures in rows and percentages all use the node's value.
        val metric: (CallNode) -> Long = ::nodeValue
        val writer = StringWriter()
        ZendeNoMcpServer.instance.jsonMapper.createGenerator(writer).use { generator ->
            generator.writeStartObject()
            generator.writeNumberProperty("totalBytes", result.total)
            if (expandedId != null) generator.writeNumberProperty("expandedId", expandedId)
            // The array name follows the view, so clients read "hotspots" or "callTree".
            generator.writeArrayPropertyStart(if (dataType.view == ViewMode.HOTSPOTS) "hotspots" else "callTree")
            result.root.children.forEach { child -> writeNode(provider, dataType, metric, result, generator, child) }
            generator.writeEndArray()
            // Signals more top-level rows when the output reached TOP_LIMIT and the server root
            // has more children than were taken.
            if (result.root.children.size >= TOP_LIMIT && result.root.node.childCount > result.root.children.size) {
                generator.writeBooleanProperty("moreAvailable", true)
            }
            generator.writeEndObject()
        }
        // The parsed tree is what gets cached for later plain queries of the same dataset.
        return parseDataset(writer.toString()).also { if (expandedId == null) result.cachedJson = it }
    }

    private fun writeNode(provider: SessionDataProvider, dataType: AllocDataType, metric: (CallNode) -> Long, result: TreeResult, generator: JsonGenerator, treeNode: TreeNode) {
        generator.writeStartObject()
        // The property name is the site kind ("method" or the aggregation's display name) and its
        // value is the site name.
        generator.writeStringProperty(allocationSiteKind(provider, treeNode.node.methodId(), dataType.aggregation), allocationSiteName(provider, treeNode.node.methodId()))
        generator.writeNumberProperty("bytes", metric(treeNode.node))
        generator.writeNumberProperty("count", treeNode.node.count())
        // Integer percentage that rounds down: 2500 of 10000 bytes gives 25, and 99 of 10000 gives
        // 0. It is skipped when the total is 0 to avoid division by zero.
        if (result.total > 0) generator.writeNumberProperty("percent", metric(treeNode.node) * 100 / result.total)
        // The written id comes from provider.register for this dataset and internal id;
        // session.lookup later returns that pair for expansion.
        generator.writeNumberProperty("id", provider.register(dataType, treeNode.id))
        if (treeNode.children.isNotEmpty()) {
            generator.writeArrayPropertyStart("callers")
            treeNode.children.forEach { child -> writeNode(provider, dataType, metric, result, generator, child) }
            generator.writeEndArray()
        } else if (treeNode.node.childCount > 0) {
            // Children beyond the built depth are left for expansion.
            generator.writeBooleanProperty("moreAvailable", true)
        }
        generator.writeEndObject()
    }

    /** Below the first level, callers under 1% of [total] are left out. */
    private fun writeCallers(generator: JsonGenerator, node: CallNode, total: Long, provider: SessionDataProvider, result: TreeResult, dataType: AllocDataType, depth: Int = 0) {
        // Stops at MAX_DEPTH even if a caller would otherwise be written.
        if (depth >= MAX_DEPTH) return
        val children = sortedChildren(node)
        // The first level keeps every child. Deeper levels keep a child only if it holds at least
        // 1% of the total: with a total of 10000, 100 is kept and 99 is dropped. A total of 0 or
        // less disables the filter.
        val kept = children.filter { depth == 0 || total <= 0 || nodeValue(it) * 100 >= total }
        val shown = kept.take(TOP_LIMIT)
        for (child in shown) {
            generator.writeStartObject()
            generator.writeStringProperty(allocationSiteKind(provider, child.methodId(), dataType.aggregation), allocationSiteName(provider, child.methodId()))
            generator.writeNumberProperty("bytes", nodeValue(child))
            generator.writeNumberProperty("count", child.count())
            // An id is written only for nodes numbered at build time. These are the callers
            // collected by collectPaths or nodes within buildNodeTree's depth cap, so deeper rows
            // cannot be expanded further.
            result.nodeToId[child]?.let { id -> generator.writeNumberProperty("id", provider.register(dataType, id)) }
            if (child.childCount > 0) {
                // At the last allowed depth, a node with children gets moreAvailable instead of a
                // nested array.
                if (depth + 1 < MAX_DEPTH) {
                    generator.writeArrayPropertyStart("callers")
                    writeCallers(generator, child, total, provider, result, dataType, depth + 1)
                    generator.writeEndArray()
                } else {
                    generator.writeBooleanProperty("moreAvailable", true)
                }
            }
            generator.writeEndObject()
        }
        // The hidden count covers both the 1% filter and the TOP_LIMIT cap. With 50 children, 5 of
        // them under 1%, 45 are kept, 40 are shown and 10 are reported hidden.
        if (children.size > shown.size) {
            generator.writeStartObject()
            generator.writeBooleanProperty("capped", true)
            generator.writeNumberProperty("hiddenCallers", children.size - shown.size)
            generator.writeEndObject()
        }
    }

    private fun resolveExpansion(tool: String, id: Long, session: Session, heapOnly: Boolean): ExpansionContext {
        // The external id maps back to the dataset key and the internal id assigned at build time.
        val expansion = session.lookup(id)
        val dataType = expansion.dataType
        // && binds tighter than ||, so this rejects ids from any other dataset type, and recording
        // ids when the tool accepts heap data only.
        if (dataType !is AllocDataType || heapOnly && !dataType.heap) {
            val sources = if (heapOnly) "heap.allocationHotspots or heap.allocationCallTree" else "allocation.hotspots, allocation.callTree, heap.allocationHotspots or heap.allocationCallTree"
            throw ToolException("$tool(id) takes an id from $sources rows")
        }
        // The provider check depends on whether the id came from a recording or a heap dump, so
        // the right error is raised for the right source.
        val provider = if (!dataType.heap) {
            ToolErrors.requireHeapResult(ToolErrors.snapshotUnavailableMessage("allocation"), session)
        } else {
            ToolErrors.requireHeapResultSnapshot(tool, session).also {
                if (!it.session.hasHeapAllocations()) {
                    throw ToolException("no allocation data in this heap dump - $tool needs a heap dump from a session with allocation recording")
                }
            }
        }
        // Rebuilds the TreeResult if the cache no longer holds it; the id can only resolve if the
        // rebuild numbers nodes as the original build did.
        val result = provider.getCachedValue(dataType) { buildFromExpansion(dataType, provider) }
        val node = result.idToNode[expansion.internalId] ?: throw ToolException("the allocation node for id $id is no longer available, query the allocation dataset again")
        // Heap hotspot caller rows use the path stored while loading. Every other row derives its
        // trace from its ancestors with a non-zero method id.
        val backTrace = result.pathsById[expansion.internalId] ?: backTrace(node)
        return ExpansionContext(provider, dataType, node, backTrace)
    }

    /** Heap set request for the objects allocated along a back trace, one request type per view. */
    private fun buildRequest(dataType: AllocDataType, backTrace: List<StackFrameRecord>, classSetId: Int): HeapSetRequest =
        if (dataType.view == ViewMode.HOTSPOTS)
            /**
             * Hotspot rows pass the bare back trace. Call-tree rows wrap it in a Trace with the
             * flag set to true.
             */
            HeapHotspotSetRequest(classSetId, listOf(backTrace), dataType.aggregation.heapAggregation(), RequestContext(), false)
        else
            HeapCallTreeSetRequest(classSetId, listOf(HeapCallTreeSetRequest.Trace(backTrace, true)), dataType.aggregation.heapAggregation(), RequestContext())

    /**
     * Heap-only. The class scope is resolved again, so only objects of the dataset's classes are
     * selected, and at most TOP_LIMIT instances are written.
     */
    fun listObjectsAllocatedAt(id: Long, session: Session): JsonNode {
        val context = resolveExpansion("objectsAllocatedAt", id, session, true)
        val classSetId = resolveScopeClasses(context.provider, parseScopeKey(context.dataType.scope))
        val request = buildRequest(context.dataType, context.backTrace, classSetId)
        val dataProvider = context.provider.context as DataProvider
        val objects = dataProvider.request(RequestType.HEAP_DUMP_SET, request) as HeapObjectData
        return writeHeapInstances(context.provider, objects, allocationSiteName(session, context.node.methodId()))
    }

    /**
     * Allocated classes for one allocation-site row. Heap datasets take the classes of the allocated
     * instances; recordings take them from the back trace of the row.
     */
    fun allocatedClasses(id: Long, session: Session): JsonNode {
        // Accepts both recording and heap ids; the branch below depends on the dataset's heap
        // flag.
        val context = resolveExpansion("allocatedClasses", id, session, false)
        return if (context.dataType.heap) {
            val classSetId = resolveScopeClasses(context.provider, parseScopeKey(context.dataType.scope))
            val request = buildRequest(context.dataType, context.backTrace, classSetId)
            val dataProvider = context.provider.context as DataProvider
            val objects = dataProvider.request(RequestType.HEAP_DUMP_SET, request) as HeapObjectData
            val classProvider = context.provider.context as DataProvider
            // Classes are taken from the set of objects allocated along the back trace, not from
            // the whole scope.
            val classes = (classProvider.request(RequestType.HEAP_DUMP_CLASSES, HeapClassesRequest(objects.setId(), false)) as HeapDumpClasses).classes
            writeClassList(context, classes)
        } else {
            // Recordings ask the allocation data directly, with the request variant matching the
            // view the id came from.
            val request =
                if (context.dataType.view == ViewMode.HOTSPOTS) AllocationClassesRequest.hotspots(context.dataType.aggregation, ThreadScope.ALL, listOf(context.backTrace), AttachStatus.DEFAULT, false)
                else AllocationClassesRequest.callTree(context.dataType.aggregation, ThreadScope.ALL, listOf(context.backTrace), true)
            val dataProvider = context.provider.context as DataProvider
            val classes = (dataProvider.request(RequestType.ALLOCATION_CLASSES, request) as AllocationTreeClassesData).classes()
            writeClassList(context, classes)
        }
    }

    private fun writeClassList(context: ExpansionContext, classes: List<ClassDescriptorRef>): JsonNode {
        // Largest shallow size first, so the TOP_LIMIT cut keeps the biggest classes.
        val sorted = classes.sortedWith(compareByDescending<ClassDescriptorRef> { it.shallowSize })
        val writer = StringWriter()
        ZendeNoMcpServer.instance.jsonMapper.createGenerator(writer).use { generator ->
            generator.writeStartObject()
            generator.writeStringProperty("allocatedAt", allocationSiteName(context.provider, context.node.methodId()))
            // Class percentages are relative to the row's own value, not to the dataset total.
            generator.writeNumberProperty("totalBytes", context.node.value)
            generator.writeArrayPropertyStart("classes")
            for (classRef in sorted.take(TOP_LIMIT)) {
                generator.writeStartObject()
                generator.writeStringProperty("class", classRef.descriptor.typeName())
                generator.writeNumberProperty("bytes", classRef.shallowSize)
                generator.writeNumberProperty("count", classRef.instanceCount)
                if (context.node.value > 0) {
                    generator.writeNumberProperty("percent", classRef.shallowSize * 100 / context.node.value)
                }
                generator.writeEndObject()
            }
            generator.writeEndArray()
            // Reports how many classes were left out beyond TOP_LIMIT.
            if (sorted.size > TOP_LIMIT) generator.writeNumberProperty("classesBelowCutoff", sorted.size - TOP_LIMIT)
            generator.writeEndObject()
        }
        return parseDataset(writer.toString())
    }

    /** Display name of an allocation site: the qualified method name, or the plain name for aggregated frames. */
    private fun allocationSiteName(session: Session, methodId: Long): String {
        // Method id 0 stands for objects without a recorded site; an id with no method descriptor
        // gives "unknown".
        if (methodId == 0L) return "unrecorded objects"
        val method = session.classRegistry().getMethodDesc(methodId) ?: return "unknown"
        val declaringClass = method.declaringClass()
        // Aggregated frames, or methods without a declaring class, show only the method name;
        // others are prefixed with the class name.
        return if (declaringClass == null || declaringClass.frameType() == FrameType.AGGREGATE) method.methodName!! else "${declaringClass.className()}.${method.methodName}"
    }

    /** Property name of an allocation site: the aggregation's name for aggregated frames, otherwise "method". */
    private fun allocationSiteKind(session: Session, methodId: Long, aggregation: AggregationType): String {
        // Must agree with allocationSiteName on which frames count as aggregated, because the two
        // form one property of each row.
        val frameType = if (methodId == 0L) null else session.classRegistry().getMethodDesc(methodId)?.declaringClass()?.frameType()
        return if (frameType == FrameType.AGGREGATE) aggregation.displayName() else "method"
    }

    private fun backTrace(node: CallNode): List<StackFrameRecord> {
        val list = node.ancestorsMatching(::hasAllocation)
        // A node without any frame with a non-zero method id cannot form a heap or class request,
        // so it is rejected here.
        if (list.isEmpty()) throw ToolException("no back trace entries for the selected allocation node")
        return list
    }

    private fun hasAllocation(node: CallNode): Boolean = node.methodId() != 0L

    private fun nodeValue(node: CallNode): Long = node.value

    /** Scope identity for caches and expansion ids: `c:<class>|p:<packageFilter>`, unset parts left out. */
    fun scopeKey(args: Map<*, *>): String {
        // A blank class argument counts as unset.
        val className = args["class"]?.toString()?.trim()?.takeIf { it.isNotBlank() }
        val packageFilter = DatasetRegistry.getPackageFilter(args)
        // Class "Foo" with packageFilter "com.x" gives "c:Foo|p:com.x"; with neither the key is an
        // empty string.
        return listOf(className?.let { "c:$it" }, packageFilter?.let { "p:$it" }).filterNotNull().joinToString("|")
    }

    /**
     * Inverse of scopeKey; parts with other prefixes are ignored, and an empty key yields an empty
     * map.
     */
    private fun parseScopeKey(scope: String): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        for (part in scope.split("|").filter { it.isNotBlank() }) {
            when {
                part.startsWith("c:") -> map["class"] = part.removePrefix("c:")
                part.startsWith("p:") -> map["packageFilter"] = part.removePrefix("p:")
            }
        }
        return map
    }

    /** Heap class set of the classes matching a class name and/or package filter; 0 when neither is given. */
    private fun resolveScopeClasses(provider: SessionDataProvider, map: Map<*, *>): Int {
        val className = map["class"]?.toString()?.trim()?.takeIf { it.isNotBlank() }
        val packageFilter = DatasetRegistry.getPackageFilter(map)
        if (className == null && packageFilter == null) return 0
        val classes = ArrayList<ClassDescriptor>()
        // Classes matching the name and classes matching the package filter are added to the same
        // list, so with both given the set covers their union.
        if (className != null) classes.addAll(HeapSizeTools.findClassesByName(provider, className))
        if (packageFilter != null) HeapDumpTools.forEachMatchingClass(provider.context.heapDump(), packageFilter) { classes.add(it) }
        if (classes.isEmpty()) {
            val classPart = if (className != null) "class '$className'" else ""
            val packagePart = if (packageFilter != null) " packageFilter '$packageFilter'" else ""
            // An empty match is rejected, since a 0 set id would mean no restriction and would
            // silently widen the scope.
            throw ToolException("no classes match $classPart$packagePart - use names from heap.classes")
        }
        val dataProvider = provider.context as DataProvider
        val request = ClassQueryRequest(0, classes.map { ClassDescriptorRef(it) }, false)
        // The id of the class set built by the server is what heap allocation requests take as
        // their class scope.
        return (dataProvider.request(RequestType.HEAP_DUMP_SET, request) as HeapObjectData).setId()
    }

    private fun writeHeapInstances(provider: SessionDataProvider, objects: HeapObjectData, allocatedAt: String): JsonNode {
        val dataProvider = provider.context as DataProvider
        // Requests at most TOP_LIMIT instances of the set.
        val request = HeapItemQueryRequest(objects.setId(), TOP_LIMIT, ObjectRole.INSTANCE, false)
        val itemData = dataProvider.request(RequestType.HEAP_DUMP_HEAP_ITEMS, request) as HeapDumpHeapItemData
        val writer = StringWriter()
        ZendeNoMcpServer.instance.jsonMapper.createGenerator(writer).use { generator ->
            generator.writeStartObject()
            generator.writeStringProperty("allocatedAt", allocatedAt)
            // instancesTotal counts the whole set, while the array holds only the requested page.
            generator.writeNumberProperty("instancesTotal", objects.objectCount())
            generator.writeArrayPropertyStart("instances")
            for (item in itemData.items()) {
                generator.writeStartObject()
                generator.writeStringProperty("class", item.classDescriptor.typeName())
                generator.writeStringProperty("name", item.name)
                generator.writeNumberProperty("shallowSize", item.shallowSize)
                // Passes null when the retained size is not positive.
                writeLongField(generator, "retainedSize", item.retainedSize.takeIf { it > 0 })
                generator.writeEndObject()
            }
            generator.writeEndArray()
            generator.writeEndObject()
        }
        return parseDataset(writer.toString())
    }

    /** Callers of an allocation row, addressed by its expansion id. */
    fun expandCallers(expandedId: Long, session: Session): JsonNode {
        val expansion = session.lookup(expandedId)
        // Only allocation datasets are accepted; the message also names performance rows as a
        // source of expansion ids.
        val dataType = expansion.dataType as? AllocDataType
            ?: throw ToolException("expand(expansionId) takes an expansionId from performance or allocation rows")
        val provider = ToolErrors.requireHeapResult(ToolErrors.snapshotUnavailableMessage("allocation"), session)
        // Rebuilds through buildExpansion on a cache miss, under the same numbering contract as
        // resolveExpansion.
        val result = provider.getCachedValue(dataType) { buildFromHotspots(dataType, provider) }
        // Heap hotspot ids without a stored path are hotspot rows. Their callers come from
        // hotspotNodes rather than from the node's children.
        if (dataType.heap && dataType.view == ViewMode.HOTSPOTS && !result.pathsById.containsKey(expansion.internalId)) {
            // Heap hotspot rows expand to the callers fetched when the hotspots were loaded.
            val hotspotCallers = result.hotspotNodes[expansion.internalId]
            // A row whose caller fetch returned nothing expands to an empty callers array.
            if (hotspotCallers == null) {
                val writer = StringWriter()
                ZendeNoMcpServer.instance.jsonMapper.createGenerator(writer).use { generator ->
                    generator.writeStartObject()
                    generator.writeNumberProperty("expandedId", expandedId)
                    generator.writeArrayPropertyStart("callers")
                    generator.writeEndArray()
                    generator.writeEndObject()
                }
                return parseDataset(writer.toString())
            }
            val methodId = result.idToNode[expansion.internalId]?.methodId() ?: 0L
            // The 1% filter is measured against the hotspot row's value, or against the caller
            // tree's own value if the row is missing.
            val total = result.idToNode[expansion.internalId]?.value ?: hotspotCallers.value
            val writer = StringWriter()
            ZendeNoMcpServer.instance.jsonMapper.createGenerator(writer).use { generator ->
                generator.writeStartObject()
                generator.writeStringProperty(allocationSiteKind(provider, methodId, dataType.aggregation), allocationSiteName(provider, methodId))
                generator.writeNumberProperty("expandedId", expandedId)
                generator.writeArrayPropertyStart("callers")
                // Caller ids are found because collectPaths registered these same node objects in
                // nodeToId.
                writeCallers(generator, hotspotCallers, total, provider, result, dataType)
                generator.writeEndArray()
                generator.writeEndObject()
            }
            return parseDataset(writer.toString())
        }
        // All other rows, including heap hotspot caller rows, expand to the node's own children.
        val node = result.idToNode[expansion.internalId] ?: throw ToolException("the allocation node for id $expandedId is no longer available, query the allocation dataset again")
        val writer = StringWriter()
        ZendeNoMcpServer.instance.jsonMapper.createGenerator(writer).use { generator ->
            generator.writeStartObject()
            generator.writeStringProperty(allocationSiteKind(provider, node.methodId(), dataType.aggregation), allocationSiteName(provider, node.methodId()))
            generator.writeNumberProperty("expandedId", expandedId)
            generator.writeArrayPropertyStart("callers")
            // Here the 1% filter is relative to the expanded node's value.
            writeCallers(generator, node, node.value, provider, result, dataType)
            generator.writeEndArray()
            generator.writeEndObject()
        }
        return parseDataset(writer.toString())
    }

    /**
     * Everything an id-based tool needs after resolution: provider, dataset key, node and back
     * trace.
     */
    private class ExpansionContext(val provider: SessionDataProvider, val dataType: AllocDataType, val node: CallNode, val backTrace: List<StackFrameRecord>)

    /**
     * The numbered subset of the server tree that renderResult writes out.
     */
    private class TreeNode(val node: CallNode, val id: Int, val children: List<TreeNode>)

    /**
     * One per dataset key in the provider cache. The maps default to empty for call-tree results,
     * which have no fetched hotspot callers or stored paths.
     */
    private class TreeResult(val root: TreeNode, val total: Long, val idToNode: Map<Int, CallNode>, val nodeToId: Map<CallNode, Int> = IdentityHashMap(), val hotspotNodes: Map<Int, CallNode> = LinkedHashMap(), val pathsById: Map<Int, List<StackFrameRecord>> = LinkedHashMap()) {
        /**
         * Set by renderResult on the first plain render and returned as is on later ones.
         */
        var cachedJson: JsonNode? = null
    }

}
