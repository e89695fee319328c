/*
 * Collects the query language's navigation builtins as a list of ToolDefinition entries and turns
 * them into name-keyed handler maps bound to one ContextPair. Each definition carries one or more
 * handler kinds: a single-value handler, a value-plus-filter handler, or an array-of-ids handler.
 * The three map builders filter the list by which kind is non-null, so a builtin appears only in
 * the maps it has handlers for; incoming and outgoing appear in two maps. Every bound closure
 * calls a private adapter that checks or converts the raw argument and then delegates to
 * DatasetRegistry, ThreadAttribution, HeapQueries, HeapSizeTools or AllocationReports with the
 * context's session. The expansion builtins also pass the context's baseline. The names set is
 * built from definitions in the object's initializer, so it keeps the list order and must stay
 * declared after it.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.frontend.mcp.hotspots.ThreadAttribution
import com.zendeno.frontend.mcp.support.ToolException
import tools.jackson.databind.JsonNode

/**
 * The navigation built-ins of the query language.
 *
 * Each builtin is one [ToolDefinition] carrying the signature, description, purpose/note help lines, category,
 * and arity-specific handlers.
 */
internal object ToolRegistry {

    /**
     * List order is the order of names and of iteration in the map builders. Two entries with the
     * same name would both be bound, and associate would keep only the later closure. The handler
     * field chosen decides how a builtin can be called. sizes sets only listHandler, so it is
     * reachable only with an array argument. incoming and outgoing set both handler and
     * namedHandler, so they accept one argument or two. The description, purpose and note strings
     * are help text only; nothing in this object enforces the caps or shapes they describe.
     */
    val definitions: List<ToolDefinition> = listOf(
        // ---- performance ----
        ToolDefinition(
            signature = "expand(expansionId)",
            description = "an expansionId or openExpansionId from performance.hotspots, performance.callTree, " +
                    "probe.events, probe.controlObjects or threads.dumps",
            purpose = "the back trace of a hotspot, probe event, control object open call or allocation node, " +
                    "the children of a call tree node, or the grouped thread tree of a thread dump",
            category = ToolCategory.PERFORMANCE_OR_THREAD_DUMPS,
            handler = ::expandNode
        ),
        ToolDefinition(
            signature = "threads(expansionId)",
            description = "an expansionId from a cpu performance.hotspots or cpu performance.callTree query",
            purpose = "the threads contributing to the hotspot or call tree node, with their share of its time",
            category = ToolCategory.PERFORMANCE_THREADS,
            note = "threads[]: {threadId, name, group, micros (samples for JFR), percent} sorted by micros desc, " +
                    "capped at 50 with threadsTotal - pass a threadId as the thread parameter of the performance " +
                    "datasets to restrict them to that thread, threads.list has each thread's overall state " +
                    "breakdown - a node under a collapsed recursion cannot be attributed, use an ancestor node",
            handler = ::threadsNode
        ),
        // ---- heap ----
        ToolDefinition(
            signature = "retained(id)",
            description = "the id of a biggest object from heap.biggestObjects",
            purpose = "the retained class histogram of that object",
            category = ToolCategory.HEAP,
            note = "retainedStats and classes[] rows like heap.classes: {name, shallowSize, count}; the set value " +
                    "exposes all objects retained by the biggest object for the set parameter of heap.instances, " +
                    "heap.sizes and heap.inspectionResult",
            handler = ::retainedNode
        ),
        ToolDefinition(
            signature = "sizes([ids])",
            description = "an array of up to 10000 object ids from heap.instances, heap.biggestObjects or a " +
                    "reference result",
            purpose = "the combined size analysis of the object set",
            category = ToolCategory.HEAP,
            note = "a single object: {count, shallowBytes, retainedBytes, deepBytes} - retainedBytes is the impact " +
                    "number, what would be freed if these objects became unreachable and less than the sum of the " +
                    "individual retained sizes when the objects overlap; deepBytes is the upper bound, including " +
                    "objects shared with the rest of the heap; for the complete set of one class or a value-filtered " +
                    "subset use the heap.sizes dataset instead of ids",
            listHandler = ::sizesNode
        ),
        ToolDefinition(
            signature = "incoming(id; optional filter)",
            description = "an object id from heap.instances, heap.biggestObjects or a reference result",
            purpose = "the referrers of the object",
            category = ToolCategory.HEAP,
            note = "referrers[]: {id, class, shallowSize, via, type} - via names the field, e.g. 'field referent of " +
                    "java.lang.ref.WeakReference'; moreAvailable: true when capped at 100. With a filter argument, " +
                    "all referrers of one group are returned: pass a class name from a referrersByClass row or a " +
                    "field descriptor from a referrersByField row, e.g. incoming(5; \"java.lang.String\") or " +
                    "incoming(5; \"field next of com.x.Node\")",
            handler = ::incomingNode,
            namedHandler = ::incomingFilteredNode
        ),
        ToolDefinition(
            signature = "outgoing(id; optional filter)",
            description = "an object id from heap.instances, heap.biggestObjects or a reference result",
            purpose = "the references of the object",
            category = ToolCategory.HEAP,
            note = "references[]: {id, class, shallowSize, via, type} rows like incoming(). With a filter argument, " +
                    "all references of one group are returned: pass a class name from a referencesByClass row or a " +
                    "field descriptor from a referencesByField row",
            handler = ::outgoingNode,
            namedHandler = ::outgoingFilteredNode
        ),
        ToolDefinition(
            signature = "pathToRoot(id)",
            description = "an object id from heap.instances, heap.biggestObjects or a reference result",
            purpose = "the paths from the object to its GC roots",
            category = ToolCategory.HEAP,
            note = "paths[]: {path[], length} - path[0] is the GC root (marked \"root\": true), the last element " +
                    "holds the queried object, via names the field; dominators[]: {class, shallowSize, " +
                    "retainedSize} - the unique dominator chain root-first, every link is necessary, removing " +
                    "any reference in it makes the object garbage collectable",
            handler = ::pathToRootNode
        ),
        ToolDefinition(
            signature = "preview(id)",
            description = "an object id from heap.instances, heap.biggestObjects or a reference result",
            purpose = "the string value or field contents of the object",
            category = ToolCategory.HEAP,
            note = "preview: the string value or comma-separated field contents of the object",
            handler = ::previewNode
        ),
        ToolDefinition(
            signature = "referrersByClass(id or \"class.name\")",
            description = "an object id from heap.instances, heap.biggestObjects or a reference result, a set " +
                    "value from a previous heap result, or a fully qualified class name to aggregate over all " +
                    "its instances",
            purpose = "the referrers aggregated by class, complete even when incoming() is capped",
            category = ToolCategory.HEAP,
            note = "array rows: {class, referrers, instances} - instances counts the referrer objects of that " +
                    "class, referrers how many of the queried objects they reference; use when incoming() " +
                    "reports moreAvailable or the referrer classes matter more than single objects",
            handler = ::referrersByClassNode
        ),
        ToolDefinition(
            signature = "referencesByClass(id or \"class.name\")",
            description = "an object id from heap.instances, heap.biggestObjects or a reference result, a set " +
                    "value from a previous heap result, or a fully qualified class name to aggregate over all " +
                    "its instances",
            purpose = "the referenced objects aggregated by class, complete even when outgoing() is capped",
            category = ToolCategory.HEAP,
            note = "array rows: {class, references, sources} - references counts the distinct referenced objects " +
                    "of that class, sources how many of the queried objects reference them",
            handler = ::referencesByClassNode
        ),
        ToolDefinition(
            signature = "referrersByField(id or \"class.name\")",
            description = "an object id from heap.instances, heap.biggestObjects or a reference result, a set " +
                    "value from a previous heap result, or a fully qualified class name to aggregate over all " +
                    "its instances",
            purpose = "the referrers aggregated by the field they reference through",
            category = ToolCategory.HEAP,
            note = "array rows: {field, referrers, instances} - field names like 'field beanFactory of " +
                    "org.springframework...X'; instances counts the referrer objects sharing that field, revealing " +
                    "the retention mechanism",
            handler = ::referrersByFieldNode
        ),
        ToolDefinition(
            signature = "referencesByField(id or \"class.name\")",
            description = "a fully qualified class name to aggregate over all its instances, an object id, or " +
                    "a set value",
            purpose = "the referenced objects aggregated by the referencing field, the collective shape of " +
                    "a class's instances",
            category = ToolCategory.HEAP,
            note = "array rows: {field, references, sources} - for a container class this shows its structure, " +
                    "e.g. 'field key of ConcurrentHashMap\$Node' with the counts of distinct keys",
            handler = ::referencesByFieldNode
        ),
        // ---- allocation ----
        ToolDefinition(
            signature = "objectsAllocatedAt(id)",
            description = "an id from heap.allocationHotspots or heap.allocationCallTree rows",
            purpose = "the objects allocated at that call site, still live in the heap dump",
            category = ToolCategory.ALLOCATION,
            note = "allocatedAt and instances[]: {class, name, shallowSize, retainedSize} rows like " +
                    "heap.instances, capped at 40",
            handler = ::objectsAllocatedAtNode
        ),
        ToolDefinition(
            signature = "allocatedClasses(id)",
            description = "an id from allocation.hotspots, allocation.callTree, heap.allocationHotspots or " +
                    "heap.allocationCallTree rows",
            purpose = "the class histogram of the objects allocated at that call site",
            category = ToolCategory.ALLOCATION,
            note = "allocatedAt, totalBytes and classes[]: {class, bytes, count, percent} sorted by bytes desc, " +
                    "capped at 40 with classesBelowCutoff; percent is the share of the call site; " +
                    "allocation.* covers all recorded objects including garbage collected ones (sampled " +
                    "estimates, can exceed the row bytes while the recording runs), heap.allocation* only objects " +
                    "still live at dump time",
            handler = ::allocatedClassesNode
        )
    )

    /** The builtin names, in definition order. */
    val names: LinkedHashSet<String> = definitions.mapTo(LinkedHashSet()) { it.name }

    /** The single-argument handlers by builtin name, bound to [context]. */
    fun objectHandlers(context: ContextPair): Map<String, (Any) -> JsonNode> =
        definitions.filter { it.handler != null }
            .associate { definition ->
                definition.name to { value: Any -> invokeDefinition(definition, context, value) }
            }

    /** The value-plus-filter handlers by builtin name, bound to [context]. */
    fun objectStringHandlers(context: ContextPair): Map<String, (Any, String) -> JsonNode> =
        definitions.filter { it.namedHandler != null }
            .associate { definition ->
                definition.name to { value: Any, text: String -> invokeFilteredDefinition(definition, context, value, text) }
            }

    /** The array-of-ids handlers by builtin name, bound to [context]. */
    fun listHandlers(context: ContextPair): Map<String, (List<Long>) -> JsonNode> =
        definitions.filter { it.listHandler != null }
            .associate { definition ->
                definition.name to { ids: List<Long> -> invokeListDefinition(definition, context, ids) }
            }

    /**
     * Accepts any Number subtype and narrows it with toLong, so an Int 5 and a Long 5 both give
     * 5L. A Double 5.9 is truncated toward zero to 5L. Anything else is rejected, including
     * numeric text such as "5". The message is built from the builtin name and the expected kind,
     * e.g. "expand() requires a numeric expansionId from a previous performance query".
     */
    private fun requireNumber(fn: String, value: Any, expecting: String): Long =
        when (value) {
            is Number -> value.toLong()
            else -> throw ToolException("$fn() requires a numeric $expecting")
        }

    /**
     * The longer expectation text points callers to the four aggregation builtins. Their adapters
     * are the only heap adapters that skip this check and hand the raw value through. Every other
     * object-taking builtin therefore rejects a class name here before any heap query runs.
     */
    private fun requireObjectId(fn: String, value: Any): Long =
        requireNumber(fn, value,
            "object id from a previous query - class names are only accepted by the " +
                    "referrersByClass, referencesByClass, referrersByField and referencesByField aggregation builtins")

    /**
     * Shared by expand and threads. These are the only adapters that read context.baseline, so an
     * expansion id is resolved against both the session and the baseline.
     */
    private fun requireExpansionId(fn: String, value: Any): Long =
        requireNumber(fn, value, "expansionId from a previous performance query")

    // ---- performance ----

    private fun expandNode(value: Any, context: ContextPair): JsonNode =
        DatasetRegistry.fetchDataset(
            "expand", mapOf("id" to requireExpansionId("expand", value)), context.session, context.baseline
        )

    /**
     * Unlike expand, this goes straight to ThreadAttribution rather than through
     * DatasetRegistry.fetchDataset. The same numeric check and error text apply.
     */
    private fun threadsNode(value: Any, context: ContextPair): JsonNode =
        ThreadAttribution.attributeThreads(requireExpansionId("threads", value), context.session, context.baseline)

    // ---- heap ----

    private fun retainedNode(value: Any, context: ContextPair): JsonNode =
        DatasetRegistry.fetchDataset("retained", mapOf("id" to requireObjectId("retained", value)), context.session, null)

    /**
     * The list is already typed as Long, so no requireNumber step happens here. The ids go to
     * getObjectSizes unchanged, together with only the session; the baseline is not passed.
     */
    private fun sizesNode(ids: List<Long>, context: ContextPair): JsonNode =
        HeapSizeTools.getObjectSizes(ids, context.session)

    /**
     * Unfiltered form: only the numeric id and the session go to HeapQueries.incoming. The bound
     * closure comes from objectHandlers.
     */
    private fun incomingNode(value: Any, context: ContextPair): JsonNode =
        HeapQueries.incoming(requireObjectId("incoming", value), context.session)

    /**
     * Filtered form, reached through objectStringHandlers. The id check is identical, so errors
     * still name incoming(). The filter text is forwarded as given, whether it is a class name or
     * a field descriptor.
     */
    private fun incomingFilteredNode(value: Any, filter: String, context: ContextPair): JsonNode =
        HeapQueries.incoming(requireObjectId("incoming", value), context.session, filter)

    /**
     * Mirrors incomingNode for the references direction. It uses the same id coercion and passes
     * only the session.
     */
    private fun outgoingNode(value: Any, context: ContextPair): JsonNode =
        HeapQueries.outgoing(requireObjectId("outgoing", value), context.session)

    /**
     * Mirrors incomingFilteredNode: the filter string is passed unchanged to HeapQueries.outgoing
     * as its third argument.
     */
    private fun outgoingFilteredNode(value: Any, filter: String, context: ContextPair): JsonNode =
        HeapQueries.outgoing(requireObjectId("outgoing", value), context.session, filter)

    /**
     * Object id required; a class name or set value fails in requireObjectId with the aggregation
     * hint.
     */
    private fun pathToRootNode(value: Any, context: ContextPair): JsonNode =
        HeapQueries.pathToRoot(requireObjectId("pathToRoot", value), context.session)

    /**
     * Same single-id pattern as pathToRoot. The result shape is left entirely to
     * HeapQueries.preview.
     */
    private fun previewNode(value: Any, context: ContextPair): JsonNode =
        HeapQueries.preview(requireObjectId("preview", value), context.session)

    /**
     * No coercion: the raw value, whether a number, a class name string or a set value from an
     * earlier result, reaches HeapQueries.referrersByClass. That call decides how to interpret it
     * and which errors to raise.
     */
    private fun referrersByClassNode(value: Any, context: ContextPair): JsonNode =
        HeapQueries.referrersByClass(value, context.session)

    /**
     * Same pass-through of the untyped value as referrersByClass, for the outgoing direction.
     */
    private fun referencesByClassNode(value: Any, context: ContextPair): JsonNode =
        HeapQueries.referencesByClass(value, context.session)

    /**
     * Pass-through of the raw value. The grouping is by referencing field instead of by class.
     */
    private fun referrersByFieldNode(value: Any, context: ContextPair): JsonNode =
        HeapQueries.referrersByField(value, context.session)

    /**
     * Last of the four aggregation adapters that accept non-numeric arguments. It forwards the
     * value and session only.
     */
    private fun referencesByFieldNode(value: Any, context: ContextPair): JsonNode =
        HeapQueries.referencesByField(value, context.session)

    // ---- allocation ----

    private fun objectsAllocatedAtNode(value: Any, context: ContextPair): JsonNode =
        AllocationReports.listObjectsAllocatedAt(requireObjectId("objectsAllocatedAt", value), context.session)

    /**
     * Call-site ids are checked with requireObjectId, so a non-numeric argument here gets the
     * object-id message with the aggregation hint. objectsAllocatedAt follows the same pattern.
     */
    private fun allocatedClassesNode(value: Any, context: ContextPair): JsonNode =
        AllocationReports.allocatedClasses(requireObjectId("allocatedClasses", value), context.session)

    /**
     * The !! holds for closures built by objectHandlers, because that builder only binds
     * definitions whose handler is non-null. Passing a definition without a handler would throw
     * NullPointerException.
     */
    private fun invokeDefinition(definition: ToolDefinition, context: ContextPair, value: Any): JsonNode =
        definition.handler!!.invoke(value, context)

    /**
     * The bound closure receives (value, text), but namedHandler takes (value, filter, context),
     * so the context is moved to the last position here. Definitions reach this adapter only
     * through the namedHandler != null filter.
     */
    private fun invokeFilteredDefinition(
        definition: ToolDefinition, context: ContextPair, value: Any, filter: String
    ): JsonNode = definition.namedHandler!!.invoke(value, filter, context)

    /**
     * The ids list is forwarded untouched; non-null listHandler is guaranteed only by the filter
     * in listHandlers.
     */
    private fun invokeListDefinition(definition: ToolDefinition, context: ContextPair, ids: List<Long>): JsonNode =
        definition.listHandler!!.invoke(ids, context)
}
