/*
 * Answers heap-navigation queries for a session by turning tool arguments into requests to the
 * snapshot's DataProvider, casting each reply to its data type and writing the result as JSON
 * text, which is then parsed back into a JsonNode. Each query first gets the heap snapshot from
 * the session and maps the caller's session id to an internal object id. The grouped queries build
 * a server-side heap set first, from class instances or from one object, and then ask for merged
 * references of that set. Reference lists register every returned object with the snapshot, so
 * callers can pass its id back into later queries. The constants cap page sizes, scan length and
 * the number of paths.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.agent.util.collections.LongCollections
import com.zendeno.core.comm.DumpSource
import com.zendeno.core.comm.RequestType
import com.zendeno.core.comm.data.HeapDumpDominatorChainData
import com.zendeno.core.comm.data.HeapDumpPathToRootData
import com.zendeno.core.comm.data.HeapDumpSetData
import com.zendeno.core.comm.data.HeapDumpSingleHeapItemData
import com.zendeno.core.comm.data.HeapDumpSingleReferences
import com.zendeno.core.comm.data.HeapDumpStringData
import com.zendeno.core.comm.data.mergedrefs.MergedReferences
import com.zendeno.core.comm.provider.DataProvider
import com.zendeno.core.comm.request.heap.ClassQueryRequest
import com.zendeno.core.comm.requests.heap.MergedReferencesRequest
import com.zendeno.core.comm.requests.heap.ObjectIdRequest
import com.zendeno.core.comm.requests.heap.ObjectIdSetRequest
import com.zendeno.core.comm.requests.heap.ObjectReferencesRequest
import com.zendeno.core.comm.requests.heap.PathToRootRequest
import com.zendeno.core.model.ClassDescriptor
import com.zendeno.core.model.ClassDescriptorRef
import com.zendeno.core.model.ReferenceEntry
import com.zendeno.core.model.ThreadInfo
import com.zendeno.core.model.TreeNode
import com.zendeno.core.util.TreeVisitor
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.HeapDataType
import com.zendeno.frontend.mcp.support.HeapQueryType
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.SessionStableIdContent
import com.zendeno.frontend.mcp.support.requireHeapObjectId
import com.zendeno.frontend.mcp.support.requireHeapResultSnapshot
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.getLongValue
import com.zendeno.frontend.mcp.support.parseDataset
import com.zendeno.frontend.mcp.support.parseObjectDataset
import com.zendeno.frontend.mcp.support.writeNonBlankString

import java.io.StringWriter

import tools.jackson.core.JsonGenerator
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.JsonNodeFactory

/**
 * Navigates a heap snapshot of a session: an object's references, references grouped by class or
 * field, the paths from an object to GC roots, and a preview of an object's value.
 */
object HeapQueries {
    /**
     * Used only to build the dominators array that pathToRoot adds to its parsed result object.
     */
    private val nodeFactory = JsonNodeFactory.instance
    /**
     * Number of references fetched, from offset 0, when incoming or outgoing is called without a
     * filter.
     */
    const val DEFAULT_LIMIT = 100
    /**
     * Serves three purposes: the page size when scanning filtered references, the most filtered
     * matches returned, and the most characters a preview keeps.
     */
    private const val BATCH_SIZE = 2000
    /**
     * Bounds the scan offset: filterReferences stops once start + BATCH_SIZE reaches it, so with
     * 2000 and 100_000 at most 50 pages (100,000 references) are read.
     */
    private const val MAX_SCAN = 100_000

    /**
     * The objects that reference an object. With [type], only references are kept whose object's
     * class is [type] or, if [type] contains a space, whose reference name starts with [type].
     */
    fun incoming(id: Long, session: Session, type: String? = null) =
        referenceList("incoming", mapOf("id" to id), session, type)

    /** The objects an object references; filtered by [type] like [incoming]. */
    fun outgoing(id: Long, session: Session, type: String? = null) =
        referenceList("outgoing", mapOf("id" to id), session, type)

    /**
     * Referrers of the target grouped by the referring class; rows carry "class", "referrers" and
     * "instances".
     */
    fun referrersByClass(target: Any, session: Session): JsonNode =
        collectReferences(target, session, RequestType.MERGED_REFERRERS, "referrersByClass")

    /**
     * References out of the target grouped by class; rows carry "class", "references" and
     * "sources".
     */
    fun referencesByClass(target: Any, session: Session): JsonNode =
        collectReferences(target, session, RequestType.MERGED_REFERENCES, "referencesByClass")

    /**
     * Like referrersByClass, but rows are keyed by the reference name under "field".
     */
    fun referrersByField(target: Any, session: Session): JsonNode =
        collectReferences(target, session, RequestType.MERGED_REFERRERS, "referrersByField", false)

    /**
     * Like referencesByClass, but rows are keyed by the reference name under "field".
     */
    fun referencesByField(target: Any, session: Session): JsonNode =
        collectReferences(target, session, RequestType.MERGED_REFERENCES, "referencesByField", false)

    /**
     * The references into or out of a set of objects, grouped by class or by field. The target is a
     * class name, a set value or an object id; rows are sorted by their total count, then by label.
     */
    private fun collectReferences(
        target: Any,
        session: Session,
        request: RequestType,
        op: String,
        groupByClass: Boolean = true,
    ): JsonNode {
        val snapshot = requireHeapResultSnapshot(op, session)
        // Resolves the target to a heap set id: a String is matched as a class name and a set of
        // its instances is created, while a Number is read as a session id.
        val from = when (target) {
            is String -> createClassSet(snapshot, HeapSizeTools.findClassesByName(snapshot, target))

            is Number -> {
                // A session id registered as an object set reuses that set's internal id directly;
                // any other number must name a single object, which is wrapped in a new one-object
                // set.
                val descriptor = snapshot.lookup(target.toLong())
                val dataType = descriptor.dataType
                if (dataType is HeapDataType && dataType.viewType == HeapQueryType.OBJECT_SET) {
                    descriptor.internalId.toInt()
                } else {
                    createObjectSet(snapshot, requireHeapObjectId(op, target.toLong(), snapshot))
                }
            }

            else -> throw ToolException("$op() takes an object id, a set value or a class name")
        }
        // The snapshot's context must be a DataProvider, otherwise the cast throws.
        val dp = snapshot.context as DataProvider
        val response = dp.request(request, MergedReferencesRequest(from, false, groupByClass)) as MergedReferences
        val dataSource = snapshot.classRegistry()
        val formatter = nameFormatter(snapshot)
        // The request type picks the JSON keys: MERGED_REFERENCES writes "references" and
        // "sources", MERGED_REFERRERS writes "referrers" and "instances".
        val countByReferences = request == RequestType.MERGED_REFERENCES
        // When grouping by class, the defining class name is preferred; the styled name is the
        // fallback when the entry has no class descriptor.
        val rows = response.entries().map { entry ->
            val label = if (groupByClass) {
                entry.getDefiningClassDesc(dataSource)?.className()
                    ?: entry.getNameWithStyle(dataSource, dataSource, formatter).plainText()
            } else {
                entry.getNameWithStyle(dataSource, dataSource, formatter).plainText()
            }
            Group(label, entry.referencedCount(), entry.instanceCount())
        }.sortedWith(compareByDescending<Group> { it.referencedCount + it.instances }.thenBy { it.label })
        val out = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(out).use { generator ->
            generator.writeStartArray()
            rows.forEach { row ->
                generator.writeStartObject()
                if (groupByClass) {
                    generator.writeStringProperty("class", row.label)
                } else {
                    generator.writeStringProperty("field", row.label)
                }
                generator.writeNumberProperty(
                    if (countByReferences) "references" else "referrers",
                    row.referencedCount,
                )
                generator.writeNumberProperty(
                    if (countByReferences) "sources" else "instances",
                    row.instances,
                )
                generator.writeEndObject()
            }
            generator.writeEndArray()
        }
        // The text written above is parsed into the JsonNode the tool returns.
        return parseDataset(out.toString())
    }

    /** Creates a heap set of the instances of the given classes and returns the set's id. */
    fun createClassSet(snapshot: SessionDataProvider, matches: List<ClassDescriptor>): Int {
        val dp = snapshot.context as DataProvider
        // Asks for a set of the instances of all matched classes; the returned set id is what
        // collectReferences sends as its source.
        val response = dp.request(
            RequestType.HEAP_DUMP_SET,
            ClassQueryRequest(0, matches.map { ClassDescriptorRef(it) }, false),
        ) as HeapDumpSetData
        return response.setId()
    }

    /** Creates a heap set holding just the given object and returns the set's id. */
    private fun createObjectSet(snapshot: SessionDataProvider, instanceId: SessionStableIdContent): Int {
        val dp = snapshot.context as DataProvider
        // The set holds exactly one entry, the object's internal id, flagged as an object id
        // rather than another id kind.
        val response = dp.request(
            RequestType.HEAP_DUMP_SET,
            ObjectIdSetRequest(
                0,
                LongCollections.of(longArrayOf(instanceId.internalId.toLong())),
                ObjectIdSetRequest.IdType.OBJECT_IDS,
            ),
        ) as HeapDumpSetData
        return response.setId()
    }

    /** Writes a JSON array filled by [build] and returns it as a string. */
    private inline fun writeArray(build: JsonGenerator.() -> Unit): String {
        val out = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(out).use {
            it.writeStartArray()
            it.build()
            it.writeEndArray()
        }
        return out.toString()
    }

    /**
     * Paths from an object to GC roots (pathToRoot), at most [PATH_COUNT] of them, together with
     * the object's dominator chain when one is available.
     */
    fun pathToRoot(id: Long, session: Session): JsonNode {
        // Fails through the require helpers before any request when the session has no heap
        // snapshot or the id is not a heap object.
        val snapshot = requireHeapResultSnapshot("pathToRoot", session)
        val oid = requireHeapObjectId("pathToRoot", id, snapshot)
        val dp = snapshot.context as DataProvider
        // Asks for at most PATH_COUNT paths; the same cap limits how many leaves PathVisitor
        // collects.
        val response = dp.request(
            RequestType.PATH_TO_ROOT,
            PathToRootRequest(oid.internalId.toLong(), PATH_COUNT, false, false, false),
        ) as HeapDumpPathToRootData
        // Parsed as an object node so the dominator fields can be added to it afterwards.
        val result = parseObjectDataset(pathsToRootJson(response.pathTree(), snapshot))
        // Fetched separately; when it fails or is empty, the result simply has no dominators
        // field.
        val chain = dominatorChain(oid.internalId.toLong(), snapshot)
        if (chain != null) {
            // Each dominator becomes an object with its class, shallowSize and retainedSize, in
            // the order the chain returns them.
            val array = nodeFactory.arrayNode()
            chain.dominators().forEach { dominator ->
                array.addObject().apply {
                    put("class", dominator.classDescriptor().className())
                    put("shallowSize", dominator.shallowSize())
                    put("retainedSize", dominator.retainedSize())
                }
            }
            result.set("dominators", array)
            // Written only when the chain is cut short, so its absence means the chain is
            // complete.
            if (chain.isTruncated()) result.put("dominatorsTruncated", true)
        }
        return result
    }

    /** The dominator chain of an object; null when it can't be fetched or is empty. */
    private fun dominatorChain(id: Long, snapshot: SessionDataProvider): HeapDumpDominatorChainData? {
        // Any exception from the request or the cast turns into null, so a missing chain never
        // fails pathToRoot.
        val response = try {
            val dp = snapshot.context as DataProvider
            dp.request(RequestType.DOMINATOR_CHAIN, ObjectIdRequest(id)) as HeapDumpDominatorChainData
        } catch (e: Exception) {
            return null
        }
        // An empty chain is treated the same as a failed fetch.
        return response.takeIf { it.dominators().isNotEmpty() }
    }

    /** The paths-to-a-root reply as a JSON document (see pathToRoot). */
    private fun pathsToRootJson(root: TreeNode<ReferenceEntry>?, snapshot: SessionDataProvider): String {
        // Writes {"error": ...} when there is no tree, otherwise {"paths": [...]} plus a "note"
        // when no leaf other than the start was found.
        val out = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(out).use { generator ->
            generator.writeStartObject()
            if (root == null) {
                generator.writeStringProperty(
                    "error",
                    "no path to a GC root found, the object is unreachable or a root itself"
                )
            } else {
                // PathVisitor fills paths with up to PATH_COUNT leaves; each leaf is one path.
                val paths = ArrayList<TreeNode<ReferenceEntry>>()
                root.traverse(PathVisitor(root, paths))
                generator.writeArrayPropertyStart("paths")
                paths.forEach { current ->
                    generator.writeStartObject()
                    // Walks from the leaf up through parent() to the top of the tree, dropping
                    // nodes whose value or heap object is null, so only object links are written
                    // and counted.
                    val links = generateSequence(current) { it.parent() }
                        .filter { it.value()?.heapObject() != null }
                        .toList()
                    generator.writeArrayPropertyStart("path")
                    // links start at the leaf, which is the GC root
                    links.forEachIndexed { index, node ->
                        val entry = node.value()!!
                        val source = entry.heapObject()
                        generator.writeStartObject()
                        generator.writeStringProperty("class", source.classDescriptor().className())
                        generator.writeStringProperty("name", source.displayName())
                        // Only the first link, the leaf, is marked as the root.
                        if (index == 0) generator.writeBooleanProperty("root", true)
                        generator.writeNonBlankString("via", nameOf(snapshot, entry))
                        generator.writeEndObject()
                    }
                    generator.writeEndArray()
                    // Counts the kept links: a root, a holder and the queried object give a length
                    // of 3.
                    generator.writeNumberProperty("length", links.size)
                    generator.writeEndObject()
                }
                generator.writeEndArray()
                // An empty list means the tree had no leaf besides its start node.
                if (paths.isEmpty()) {
                    generator.writeStringProperty("note", "the object itself is a GC root")
                }
            }
            generator.writeEndObject()
        }
        return out.toString()
    }

    /** The string value of an object, else its array elements joined; cut to [BATCH_SIZE] characters. */
    fun preview(id: Long, session: Session): JsonNode {
        val snapshot = requireHeapResultSnapshot("preview", session)
        val oid = requireHeapObjectId("preview", id, snapshot)

        val dp = snapshot.context as DataProvider
        // The string value is tried first; a null result falls back to the object's array values.
        var text: String? = (dp.request(
            RequestType.OBJECT_STRING,
            ObjectIdRequest(oid.internalId.toLong()),
        ) as HeapDumpStringData).stringValue()
        if (text == null) {
            val dp2 = snapshot.context as DataProvider
            val array = (dp2.request(
                RequestType.SINGLE_HEAP_ITEM,
                ObjectIdRequest(oid.internalId.toLong()),
            ) as HeapDumpSingleHeapItemData).values()
            // Elements are joined with ", "; when there are no array values, text stays null.
            text = array?.joinToString(", ") { it.toString() }
        }
        val out = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(out).use { gen ->
            gen.writeStartObject()
            // Cut to the first BATCH_SIZE (2000) characters.
            gen.writeNonBlankString("preview", text?.take(BATCH_SIZE))
            // The flag is written only when both lookups gave null; an empty string still counts
            // as a value.
            if (text == null) {
                gen.writeBooleanProperty("noPreview", true)
            }
            gen.writeEndObject()
        }
        return parseDataset(out.toString())
    }

    /** The incoming or outgoing references of an object, with ids; filtered by [type] when given. */
    private fun referenceList(op: String, args: Map<*, *>, session: Session, type: String? = null): JsonNode {
        val snapshot = requireHeapResultSnapshot(op, session)
        // Throws ToolException when the args have no id; incoming and outgoing always put one in.
        val oid = args.getLongValue("id") ?: throw ToolException(
            "'id' not provided - $op() takes the id of an object from heap.instances or heap.biggestObjects"
        )
        val target = requireHeapObjectId(op, oid, snapshot)
        // The op name also picks the direction: only "outgoing" selects outgoing references, and
        // any other name selects incoming.
        val outgoing = op == "outgoing"
        // Type under which returned objects are registered, so the ids written below resolve back
        // in the session.
        val refType = HeapDataType(HeapQueryType.REFERENCES, 0, op)
        val request = if (outgoing) RequestType.OUTGOING_REFERENCES else RequestType.INCOMING_REFERENCES
        val unfiltered = type == null
        // Without a filter, one page of DEFAULT_LIMIT references from offset 0 is used, with the
        // reply's own hasMore flag; with a filter, pages are scanned by filterReferences.
        val (matches, moreAvailable) = if (unfiltered) {
            fetchSingleReferences(snapshot, request, target.internalId.toLong(), DEFAULT_LIMIT, 0)
                .let { it.references() to it.hasMore() }
        } else {
            // `type` is non-null here because `unfiltered` is false.
            filterReferences(snapshot, request, target.internalId.toLong(), type!!)
        }
        val out = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(out).use { generator ->
            generator.writeStartObject()
            generator.writeArrayPropertyStart(if (outgoing) "references" else "referrers")
            // Sorted by class, then display name, then reference name, giving a stable order no
            // matter how the pages arrive.
            matches.sortedWith(
                compareBy(
                    { it.heapObject().classDescriptor().className() },
                    { it.heapObject().displayName() },
                    { nameOf(snapshot, it) },
                )
            ).forEach { reference ->
                val entity = reference.heapObject()
                generator.writeStartObject()
                // map the object index to a session id the caller can pass back
                generator.writeNumberProperty("id", snapshot.register(refType, entity.objectId().toInt()))
                generator.writeStringProperty("class", entity.classDescriptor().className())
                generator.writeStringProperty("name", entity.displayName())
                generator.writeNumberProperty("shallowSize", entity.shallowSize())
                generator.writeNonBlankString("via", nameOf(snapshot, reference))
                // The link kind is written as its enum name in lower case.
                generator.writeNonBlankString("type", reference.link().kind().name.lowercase())
                generator.writeEndObject()
            }
            generator.writeEndArray()
            // Written only when true; the unfiltered case takes it from the first page, the
            // filtered case from filterReferences.
            if (moreAvailable) {
                generator.writeBooleanProperty("moreAvailable", true)
            }
            // The filter is echoed back so the caller can see which filter produced the list.
            if (!unfiltered) generator.writeStringProperty("filter", type!!)
            generator.writeEndObject()
        }
        return parseDataset(out.toString())
    }

    private fun fetchSingleReferences(
        snapshot: SessionDataProvider,
        request: RequestType,
        oid: Long,
        limit: Int,
        start: Int,
    ): HeapDumpSingleReferences {
        val dp = snapshot.context as DataProvider
        // Fetches up to limit references of the object, starting at offset start in its reference
        // list.
        return dp.request(
            request,
            ObjectReferencesRequest(oid, false, null, limit, start),
        ) as HeapDumpSingleReferences
    }

    /**
     * Scans the reference pages until more than BATCH_SIZE matches are found, the source is
     * exhausted or MAX_SCAN references were read. At most BATCH_SIZE matches are returned; the flag
     * tells whether more may exist.
     */
    private fun filterReferences(
        snapshot: SessionDataProvider,
        request: RequestType,
        oid: Long,
        type: String,
    ): Pair<List<ReferenceEntry>, Boolean> {
        // A space in type selects a prefix match on the reference name; otherwise the referenced
        // object's class name must equal type exactly, with no subclass match.
        val matches: (ReferenceEntry) -> Boolean = if (' ' in type)
            { reference -> viaStartsWith(snapshot, type, reference) }
        else
            { reference -> classEquals(type, reference) }
        val found = ArrayList<ReferenceEntry>()
        var start = 0
        while (true) {
            val page = fetchSingleReferences(snapshot, request, oid, BATCH_SIZE, start)
            // Matches are added to found across all pages, so it can grow past BATCH_SIZE before
            // being cut.
            page.references().filterTo(found, matches)
            // Stops when the source is exhausted or the scan cap is reached; the flag is true if
            // more than BATCH_SIZE matched or the source still has more.
            if (!page.hasMore() || start + BATCH_SIZE >= MAX_SCAN) {
                return found.take(BATCH_SIZE) to (found.size > BATCH_SIZE || page.hasMore())
            }
            // Stops early once more than BATCH_SIZE matched: pages giving 1500 and then 700
            // matches make 2200, so the first 2000 are returned with true.
            if (found.size > BATCH_SIZE) {
                return found.take(BATCH_SIZE) to true
            }
            start += BATCH_SIZE
        }
    }

    /** The display name of a reference, as written in `via`. */
    fun nameOf(snapshot: SessionDataProvider, entry: ReferenceEntry): String {
        // The class registry is passed as both data sources the styled name needs.
        val dataSource = snapshot.classRegistry()
        return entry.link().getNameWithStyle(dataSource, dataSource, nameFormatter(snapshot)).plainText()
    }

    /** A [DumpSource] that resolves thread ids in the given snapshot. */
    private fun nameFormatter(snapshot: SessionDataProvider) = DumpSource { id ->
        threadDescOf(snapshot, id)
    }

    /** One row of a grouped reference query. */
    private data class Group(val label: String, val referencedCount: Long, val instances: Long)

    /**
     * Compares the plain reference name, as written in "via", against the prefix.
     */
    private fun viaStartsWith(snapshot: SessionDataProvider, prefix: String, entry: ReferenceEntry) =
        nameOf(snapshot, entry).startsWith(prefix)

    /**
     * Exact class name equality.
     */
    private fun classEquals(className: String, entry: ReferenceEntry) =
        entry.heapObject().classDescriptor().className() == className

    /** The thread with the given id in the snapshot. */
    internal fun threadDescOf(snapshot: SessionDataProvider, id: Long): ThreadInfo? {
        // Looks the id up in the thread list of the snapshot's context; the return type allows
        // null.
        return snapshot.context.getThreads().getThreadDesc(id)
    }

    /**
     * Collects at most [PATH_COUNT] leaves of the path tree other than its start; each leaf ends
     * one path to a GC root.
     */
    internal class PathVisitor(
        private val start: TreeNode<ReferenceEntry>,
        private val found: MutableList<TreeNode<ReferenceEntry>>,
    ) : TreeVisitor<TreeNode<ReferenceEntry>> {
        /**
         * Always descends, so every node of the tree is visited until isDone.
         */
        override fun preVisit(node: TreeNode<ReferenceEntry>) = true

        /**
         * Leaves are collected in post-order; the start node is excluded, so a tree holding only
         * its start yields no paths.
         */
        override fun postVisit(node: TreeNode<ReferenceEntry>) {
            if (node !== start && node.childCount() == 0) {
                found.add(node)
            }
        }

        /**
         * Reports done once PATH_COUNT (5) leaves are gathered.
         */
        override fun isDone() = found.size >= PATH_COUNT

        /**
         * The visitor never removes nodes from the tree.
         */
        override fun postVisitShouldRemove(node: TreeNode<ReferenceEntry>) = false
    }
}

/**
 * File-level cap of 5, used both as the path count requested from the server and as the
 * PathVisitor limit.
 */
private const val PATH_COUNT = 5
