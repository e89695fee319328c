/*
 * Answers heap dump queries for class statistics, biggest objects and retained classes. It sends
 * requests to the session's DataProvider, writes each response as JSON with a Jackson generator
 * into a string and parses that string into a JsonNode. Object set ids pass from step to step:
 * selectObjectSet picks the whole heap (0) or a generation set, a ClassQueryRequest narrows that
 * set to the filtered classes, and the result is the base of the biggest objects request. Biggest
 * object rows are registered in the session, so their ids can later be passed to retainedClasses.
 * Results for biggest objects and retained classes are cached per HeapDataType key.
 */
package com.zendeno.frontend.mcp.dump

import com.zendeno.agent.collections.ints.IntArrays
import com.zendeno.agent.collections.ints.IntCollection
import com.zendeno.agent.collections.sets.IntHashSet
import com.zendeno.core.comm.RequestType
import com.zendeno.core.comm.data.HeapDumpBiggestObjectsData
import com.zendeno.core.comm.data.HeapDumpClasses
import com.zendeno.core.comm.data.HeapDumpData
import com.zendeno.core.comm.data.HeapObjectData
import com.zendeno.core.comm.provider.DataProvider
import com.zendeno.core.comm.request.heap.BiggestObjectsRequest
import com.zendeno.core.comm.request.heap.ClassQueryRequest
import com.zendeno.core.comm.request.heap.GenerationSetRequest
import com.zendeno.core.comm.request.heap.HeapClassesRequest
import com.zendeno.core.comm.request.heap.ObjectSetRequest
import com.zendeno.core.model.ClassDescriptor
import com.zendeno.core.model.ClassDescriptorRef
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.HeapDataType
import com.zendeno.frontend.mcp.support.HeapDumpInfo
import com.zendeno.frontend.mcp.support.HeapQueryType
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.ThreadPools
import com.zendeno.frontend.mcp.support.objectSetSentinel
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.parseDataset
import com.zendeno.frontend.mcp.support.writeStringField

import java.io.StringWriter
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import tools.jackson.core.JsonGenerator
import tools.jackson.databind.JsonNode

/**
 * Heap dump queries for the heap.* jq builtins: classes, biggest objects, retained classes
 * and filter statistics. Query results are cached in the session's data provider.
 */
object HeapDumpTools {
    /**
     * Both limits are read once, when the object is initialized; a missing or non-numeric property
     * falls back to the default, so a value of "abc" gives 50.
     */
    private val maxBiggestObjects = System.getProperty("zendeno.mcpMaximumBiggestObjects")?.toIntOrNull() ?: 50
    /**
     * Caps the classes array written by writeClasses; the full count is added as classesTotal when
     * the list is longer.
     */
    private val maxClasses = System.getProperty("zendeno.mcpMaximumClasses")?.toIntOrNull() ?: 100

    /**
     * Upper bound for a filtered biggest objects query; on timeout the pending request is
     * cancelled and the biggest objects of the complete heap dump are returned instead.
     */
    private val heapTimeoutSeconds = System.getProperty("zendeno.mcpHeapTimeoutSeconds")?.toLongOrNull() ?: 180L
    /**
     * Shared pool that runs filtered biggest objects queries, so that the caller can stop waiting
     * after heapTimeoutSeconds.
     */
    private val executor: ExecutorService = ThreadPools.analysisPool

    /**
     * Property name of the heap dump statistics in the written JSON.
     */
    const val HEAP_DUMP_STATS = "heapDumpStats"

    /**
     * Property name of the totals over the classes that match a package filter.
     */
    private const val FILTER_STATS = "filterStats"

    /**
     * Returns the object set for [which]: 0 for the whole heap, otherwise the set obtained by
     * comparing with the heap mark ("new" selects the new objects).
     */
    private fun selectObjectSet(
        sdp: SessionDataProvider,
        which: String,
    ): Int {
        // A blank selection needs no heap mark and uses set 0, the whole heap.
        if (which.isBlank()) return 0
        // Any non-blank selection compares against the heap mark, so the session must have one.
        if (!sdp.session.hasHeapMark()) {
            throw ToolException(
                "this heap dump has no heap mark - run attached_action with action markHeap in the recording session before create_heap_dump, then dump again",
            )
        }
        // The session context must also be a DataProvider, or this cast throws ClassCastException.
        val provider = sdp.context as DataProvider
        // Only the exact value "new" sends true; any other non-blank value, such as "old", sends
        // false.
        val objectData =
            provider.request(
                RequestType.HEAP_DUMP_SET,
                GenerationSetRequest(
                    0,
                    which == "new",
                ),
            ) as HeapObjectData
        return objectData.objectSetId
    }

    /**
     * Heap query dispatch used by the jq heap.* builtins (classes, biggestObjects,
     * retainedClasses).
     */
    fun query(
        sdp: SessionDataProvider,
        type: HeapQueryType,
        filter: String,
        id: Long?,
        which: String = "",
    ): JsonNode =
        when (type) {
            // Class statistics are not cached here; each call requests them again.
            HeapQueryType.CLASSES -> parseDataset(heapDumpStats(sdp, filter, which))
            HeapQueryType.BIGGEST_OBJECTS -> biggestObjects(sdp, filter, which)
            // The id must come from a biggestObjects row; a null id fails with a ToolException.
            HeapQueryType.RETAINED_CLASSES ->
                if (id != null) {
                    retainedClasses(sdp, id, filter)
                } else {
                    throw ToolException("retained() requires the id of a biggest object")
                }
            else -> throw IllegalArgumentException(type.toString())
        }

    private fun retainedClasses(
        sdp: SessionDataProvider,
        id: Long,
        filter: String,
    ): JsonNode {
        // Only ids that writeBiggestObjects registered under a BIGGEST_OBJECTS data type pass this
        // check; ids of other query types are rejected.
        val lookupResult = sdp.lookup(id)
        val dataType = lookupResult.dataType
        if (dataType !is HeapDataType || dataType.viewType != HeapQueryType.BIGGEST_OBJECTS) {
            throw ToolException(
                "Provided ID is no biggest object ID - query heap.biggestObjects first and pass the id of one of its rows",
            )
        }
        // The internal id is the heap object id that was stored when the row was registered.
        val biggestObjectsId = lookupResult.internalId
        // The cache key holds both the object and the filter, so the same object with another
        // filter is computed separately.
        return sdp.getCachedValue(HeapDataType(HeapQueryType.RETAINED_CLASSES, biggestObjectsId, filter)) {
            retainedStats(sdp, biggestObjectsId, filter)
        }
    }

    private fun biggestObjects(
        sdp: SessionDataProvider,
        filter: String,
        which: String,
    ): JsonNode {
        // Filter and selection are folded into one key string: filter "com.acme" with which "new"
        // gives "com.acme:gnew", and with a blank which it gives "com.acme:g".
        val dataType = HeapDataType(HeapQueryType.BIGGEST_OBJECTS, 0, "$filter:g$which")
        return sdp.getCachedValue(dataType) {
            biggestObjectsWithTimeout(filter, sdp, dataType, which)
        }
    }

    /**
     * Writes the heap dump statistics and the largest classes as JSON.
     */
    private fun heapDumpStats(
        sdp: SessionDataProvider,
        filter: String,
        which: String = "",
    ): String {
        // The whole JSON object is built in memory and returned as a string for parseDataset.
        val writer = StringWriter()
        val generator = ZendeNoMcpServer.jsonMapper.createGenerator(writer)
        generator.use { gen ->
            gen.writeStartObject()
            val heapDumpInfo = sdp.session.heapDumpInfo
            // The heap dump statistics are left out when the session has no heap dump info.
            heapDumpInfo?.writeObject(gen, HEAP_DUMP_STATS)

            // Throws a ToolException for a non-blank selection when there is no heap mark.
            val objectSetId = selectObjectSet(sdp, which)
            writeClasses(gen, sdp, objectSetId, filter)

            // The hint is written only for unfiltered queries.
            if (filter.isBlank()) {
                gen.writeStringProperty(
                    "suggestedNextTools",
                    "if framework or JDK classes dominate, use a packageFilter arg to focus on your classes of interest",
                )
            }

            gen.writeEndObject()
        }
        return writer.toString()
    }

    /**
     * Requests the classes of objectSetId, narrows them to the package filter if one is given, and
     * writes at most maxClasses of them, largest shallow size first.
     */
    private fun writeClasses(
        gen: JsonGenerator,
        sdp: SessionDataProvider,
        objectSetId: Int,
        filter: String,
    ) {
        val provider = sdp.context as DataProvider
        val classesResponse = provider.request(RequestType.HEAP_DUMP_CLASSES, HeapClassesRequest(objectSetId, false)) as HeapDumpClasses
        var allClasses = classesResponse.classes.sortedByDescending { it.shallowSize }
        if (filter.isNotBlank()) {
            // The filter stats are summed over all matching classes, not just the ones written to
            // the array.
            allClasses = filterClasses(sdp.context.heapDump(), filter, allClasses)
            val filterStats = computeFilterStats(allClasses, filter)
            filterStats.writeObject(gen, FILTER_STATS)
        }

        gen.writeArrayPropertyStart("classes")

        allClasses
            .sortedByDescending { it.shallowSize }
            .take(maxClasses)
            .forEach { writeClass(gen, it, "shallowSize") }

        gen.writeEndArray()

        // With 250 classes and the default limit of 100, only 100 entries are written, and
        // classesTotal is 250.
        if (allClasses.size > maxClasses) {
            gen.writeNumberProperty("classesTotal", allClasses.size)
        }
    }

    /**
     * The caller names the size property, while the value is always the shallow size of the class.
     */
    fun writeClass(
        gen: JsonGenerator,
        classDescriptorRef: ClassDescriptorRef,
        sizeAttributeName: String,
    ) {
        gen.writeStartObject()
        gen.writeStringProperty("name", classDescriptorRef.descriptor.getName())
        gen.writeNumberProperty(sizeAttributeName, classDescriptorRef.shallowSize)
        gen.writeNumberProperty("count", classDescriptorRef.instanceCount)
        gen.writeEndObject()
    }

    /**
     * Sums shallow size and instance count over the given classes. For example, classes (100
     * bytes, 2 instances) and (0 bytes, 0 instances) give size 100, instances 2 and
     * classesWithInstances 1.
     */
    private fun computeFilterStats(
        allClasses: List<ClassDescriptorRef>,
        filter: String,
    ): HeapDumpInfo {
        var size: Long = 0
        var instances: Long = 0
        var classesWithInstances: Long = 0
        for (classDescriptorRef in allClasses) {
            // Classes with instances are counted, one per class.
            if (classDescriptorRef.instanceCount > 0) classesWithInstances++
            size += classDescriptorRef.shallowSize
            // The count is widened to Long before adding, so large totals do not overflow Int.
            instances += classDescriptorRef.instanceCount.toLong()
        }
        return HeapDumpInfo(
            filter,
            size,
            instances,
            classesWithInstances,
        )
    }

    /**
     * Calls [action] for every class whose name starts with one of the comma-separated
     * prefixes in [filter]; a trailing '*' on a prefix is ignored.
     */
    fun forEachMatchingClass(
        registry: HeapDumpData,
        filter: String,
        action: (ClassDescriptor) -> Unit,
    ) {
        // A blank filter matches nothing, so action is never called.
        if (filter.isNotBlank()) {
            // "com.acme.*, org.foo" becomes the prefixes "com.acme." and "org.foo"; segments are
            // trimmed before the '*' is removed.
            val prefixes =
                filter
                    .split(",")
                    .map { it.trim().removeSuffix("*") }
                    .toTypedArray()
            registry.forEachClassDesc { descriptor ->
                if (prefixes.any { descriptor.name.startsWith(it) }) {
                    action(descriptor!!)
                }
            }
        }
    }

    /**
     * Collects the internal names of the matching classes into an int set and keeps the refs whose
     * matchName is in it, in the order of allClasses.
     */
    fun filterClasses(
        registry: HeapDumpData,
        filter: String,
        allClasses: List<ClassDescriptorRef>,
    ): List<ClassDescriptorRef> {
        val matchClasses = IntHashSet()
        forEachMatchingClass(registry, filter) { descriptor ->
            matchClasses.add(descriptor.getInternalName())
        }
        return allClasses.filter { matchClasses.contains(it.matchName) }
    }

    /**
     * Requests a heap dump set built from the single object id on base set 0, then writes its
     * statistics and the classes in that set.
     */
    private fun retainedStats(
        sdp: SessionDataProvider,
        objectId: Int,
        filter: String,
    ): JsonNode {
        val writer = StringWriter()
        val generator = ZendeNoMcpServer.jsonMapper.createGenerator(writer)
        generator.use { gen ->
            gen.writeStartObject()

            val provider = sdp.context as DataProvider

            val instances: IntCollection = IntArrays.of(objectId)
            val objectData =
                provider.request(
                    RequestType.HEAP_DUMP_SET,
                    ObjectSetRequest(
                        0,
                        instances,
                    ),
                ) as HeapObjectData

            HeapDumpInfo.factory.create(objectData).writeObject(gen, "retainedStats")
            // The new set id is registered under objectSetSentinel, so the returned "set" number
            // can refer to this set in later calls.
            gen.writeNumberProperty("set", sdp.register(objectSetSentinel, objectData.objectSetId))

            writeClasses(gen, sdp, objectData.objectSetId, filter)

            gen.writeEndObject()
        }
        return parseDataset(writer.toString())
    }

    /**
     * Unfiltered queries run on the calling thread with no timeout; only filtered ones go to the
     * executor.
     */
    private fun biggestObjectsWithTimeout(
        filter: String,
        sdp: SessionDataProvider,
        dataType: HeapDataType,
        which: String,
    ): JsonNode {
        val json: String?
        if (filter.isBlank()) {
            json = writeBiggestObjects(sdp, filter, dataType, which = which)
        } else {
            val future = executor.submit(Callable<String?> { writeBiggestObjects(sdp, filter, dataType, which = which) })
            json =
                try {
                    // Waits at most heapTimeoutSeconds, which is 180 unless the property sets
                    // another value.
                    future.get(heapTimeoutSeconds, TimeUnit.SECONDS)
                } catch (ignored: TimeoutException) {
                    // The context's pending request is cancelled before the fallback runs. The
                    // fallback passes no selection, so it covers the whole heap, and its result is
                    // cached under the filtered key.
                    sdp.context.getPendingRequest().cancel()
                    val msg =
                        "A timeout occurred while calculating biggest objects with the package filter '" +
                            filter +
                            "'. Returning biggest objects for the complete heap dump."
                    writeBiggestObjects(sdp, "", dataType, msg)
                } catch (e: ExecutionException) {
                    // Unwraps the worker's exception, so a ToolException thrown there reaches the
                    // caller unchanged.
                    throw e.cause ?: e
                }
        }

        return parseDataset(json!!)
    }

    /**
     * msg is written as a warning. With a filter, the base set is first narrowed to the matching
     * classes, and their totals are written as filterStats.
     */
    private fun writeBiggestObjects(
        sdp: SessionDataProvider,
        filter: String,
        dataType: HeapDataType,
        msg: String? = null,
        which: String = "",
    ): String {
        val writer = StringWriter()
        val generator = ZendeNoMcpServer.jsonMapper.createGenerator(writer)
        generator.use { gen ->
            gen.writeStartObject()
            writeStringField(gen, "warning", msg)

            val heapDumpInfo = sdp.session.heapDumpInfo
            heapDumpInfo?.writeObject(gen, HEAP_DUMP_STATS)

            var objectSetId: Int
            if (filter.isNotBlank()) {
                val allClasses =
                    buildList<ClassDescriptorRef> {
                        // The query restricts the selected object set to instances of the matching
                        // classes. Its object set id then becomes the base set for the biggest
                        // objects request.
                        forEachMatchingClass(sdp.context.heapDump(), filter) { descriptor -> add(ClassDescriptorRef(descriptor)) }
                    }

                val provider = sdp.context as DataProvider
                val classesResponse =
                    provider.request(
                        RequestType.HEAP_DUMP_SET,
                        ClassQueryRequest(
                            selectObjectSet(sdp, which),
                            allClasses,
                            false,
                        ),
                    ) as HeapObjectData
                // The totals come from the narrowed set in the response, not from summing class
                // refs.
                HeapDumpInfo.factory.create(classesResponse, filter).writeObject(gen, FILTER_STATS)

                objectSetId = classesResponse.objectSetId
            } else {
                objectSetId = selectObjectSet(sdp, which)
            }

            val provider = sdp.context as DataProvider
            val response =
                provider.request(
                    RequestType.HEAP_DUMP_BIGGEST_OBJECTS,
                    BiggestObjectsRequest(
                        objectSetId,
                        false,
                        false,
                    ),
                ) as HeapDumpBiggestObjectsData
            val objects = response.objects

            // Rows are ordered by retained size, largest first, and only the first
            // maxBiggestObjects are written.
            val objectList = objects.sortedByDescending { it.retainedSize }
            gen.writeArrayPropertyStart("biggestObjects")

            objectList.take(maxBiggestObjects).forEach { heapObject ->
                gen.writeStartObject()
                // Each row's id is the session id returned by register for this data type;
                // retainedClasses later maps it back to the heap object id.
                gen.writeNumberProperty("id", sdp.register(dataType, heapObject.id.toInt()))
                gen.writeStringProperty("class", heapObject.className)
                gen.writeNumberProperty("retainedSize", heapObject.retainedSize)
                gen.writeNumberProperty("shallowSize", heapObject.shallowSize)
                gen.writeEndObject()
            }

            gen.writeEndArray()

            // biggestObjectsTotal appears only when rows were cut off.
            if (objectList.size > maxBiggestObjects) {
                gen.writeNumberProperty("biggestObjectsTotal", objectList.size)
            }

            // The hint about retained() is written only when there is at least one row.
            if (!objectList.isEmpty()) {
                gen.writeStringProperty(
                    "suggestedNextTools",
                    "pass the id of a biggest object to the retained() jq builtin to see its retained classes",
                )
            }

            gen.writeEndObject()
        }
        return writer.toString()
    }
}
