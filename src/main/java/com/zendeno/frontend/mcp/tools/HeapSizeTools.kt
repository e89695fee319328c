package com.zendeno.frontend.mcp.tools

import com.zendeno.agent.util.collections.LongArrayList
import com.zendeno.core.comm.RequestType
import com.zendeno.core.comm.data.HeapDumpClasses
import com.zendeno.core.comm.data.HeapDumpDeepSizeSetData
import com.zendeno.core.comm.data.HeapDumpHeapItemData
import com.zendeno.core.comm.data.HeapDumpSetData
import com.zendeno.core.comm.provider.DataProvider
import com.zendeno.core.comm.request.heap.ClassQueryRequest
import com.zendeno.core.comm.request.heap.DeepSizeSetRequest
import com.zendeno.core.comm.request.heap.GenerationSetRequest
import com.zendeno.core.comm.request.heap.HeapClassesRequest
import com.zendeno.core.comm.request.heap.HeapItemQueryRequest
import com.zendeno.core.comm.requests.heap.ObjectIdSetRequest
import com.zendeno.core.comm.data.HeapDumpData
import com.zendeno.core.model.ClassDescriptor
import com.zendeno.core.model.ClassDescriptorRef
import com.zendeno.core.model.ObjectInfo
import com.zendeno.core.model.ObjectRole
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.dump.HeapDumpTools
import com.zendeno.frontend.mcp.dump.ObjectCountExporter
import com.zendeno.frontend.mcp.support.HeapDataType
import com.zendeno.frontend.mcp.support.HeapQueryType
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.getIntInRange
import com.zendeno.frontend.mcp.support.getLongValue
import com.zendeno.frontend.mcp.support.objectSetSentinel
import com.zendeno.frontend.mcp.support.parseDataset
import com.zendeno.frontend.mcp.support.parseObjectDataset
import com.zendeno.frontend.mcp.support.requireHeapResult
import com.zendeno.frontend.mcp.support.requireHeapResultSnapshot
import com.zendeno.frontend.mcp.support.requireSetValueId
import com.zendeno.frontend.mcp.support.snapshotUnavailableMessage
import com.zendeno.frontend.mcp.support.writeLongField
import com.zendeno.frontend.mcp.support.writeNonZeroInt
import java.io.StringWriter
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.JsonNodeFactory
import tools.jackson.databind.node.ObjectNode

/**
 * Heap object sizes and instance listing:
 *
 * - `heap.sizes` object count, shallow, retained and deep bytes of a class or of a saved
 *   object set.
 * - `heap.instances` instance rows of a class or of a saved object set.
 * - `retained(id)` retained classes of one object.
 * - `sizes(ids)` total shallow, retained and deep bytes of a selected list of object ids.
 *
 * When the size analysis runs out of memory, a tool error is thrown.
 */
object HeapSizeTools {

    /**
     * Default number of instance rows when `limit` is not passed.
     */
    const val DEFAULT_LIMIT = 200
    /**
     * Upper bound for `limit`.
     */
    const val MAX_LIMIT = 2_000

    /** Maximum number of ids when resolving them for [getObjectSizes]. */
    const val MAX_SET_SIZE = 10_000

    /** Message when the size analysis ran out of memory. */
    private const val OUT_OF_MEMORY_MESSAGE =
        "the size analysis ran out of memory on this heap dump - analyze a smaller set of objects"

    /**
     * Opens the heap dump and resolves the `class` argument. Without `class` the last used
     * class name is taken; a passed `class` becomes the last used one.
     */
    private fun openHeapAndClass(
        args: Map<*, *>,
        session: Session
    ): Pair<SessionDataProvider, String> {
        val provider = requireHeapResult(snapshotUnavailableMessage("heap"), session)
        provider.categoryRequired(Subsystem.HEAP_DUMP)
        val requestedClass = args["class"]?.toString()
        // The fallback is the class from an earlier call. The call fails only when neither is
        // present.
        val className = requestedClass ?: provider.session.lastClassName
            ?: throw ToolException("'class' not provided - pass the name of a class from heap.classes like {\"class\": \"java.lang.String\"}")
        // Only an explicitly passed class replaces the remembered one; the fallback never rewrites
        // it.
        if (requestedClass != null) {
            provider.session.lastClassName = requestedClass
        }
        return provider to className
    }

    /** Creates the object set of a class list, optionally restricted by generation, value filter or script. */
    private fun fetchSizeData(
        provider: SessionDataProvider,
        classes: List<ClassDescriptor>,
        args: Map<*, *>,
        filterSuffix: String,
        generation: String
    ): HeapDumpSetData {
        // The generation restriction is applied first, so the class query runs inside the new or
        // old generation instead of over the whole heap.
        var setData = (provider.context as DataProvider).request(
            RequestType.HEAP_DUMP_SET,
            ClassQueryRequest(resolveSetId(provider, 0, generation), classes.map { ClassDescriptorRef(it) }, false)
        ) as HeapDumpSetData
        if (filterSuffix.isNotBlank()) {
            // The value filter narrows the class set from the previous step, since it receives
            // that set's id.
            setData = (provider.context as DataProvider).request(
                RequestType.HEAP_DUMP_SET,
                FieldFilterBuilder.buildFilterCriteria(provider, classes, args, setData.getSetId())
            ) as HeapDumpSetData
        }
        HeapScriptFilters.readFilterPath(args)
        if (HeapScriptFilters.readFilterScript(args) != null) {
            // The script filter runs last, on the result of the class query and the value filter.
            setData = HeapScriptFilters.filterHeapObjects(provider, classes, args, setData.getSetId())
        }
        return setData
    }

    /**
     * Restricts a set to the new or old generation; without a generation filter
     * [baseSetId] is returned unchanged.
     */
    private fun resolveSetId(
        provider: SessionDataProvider,
        baseSetId: Int,
        generation: String
    ): Int = when {
        // A blank generation returns the base id without a request.
        generation.isBlank() -> baseSetId
        else -> ((provider.context as DataProvider).request(
            RequestType.HEAP_DUMP_SET,
            GenerationSetRequest(baseSetId, generation == "new")
        ) as HeapDumpSetData).getSetId()
    }

    /**
     * Restricts a saved set to a generation and applies an optional script filter (the value
     * filter was rejected by the caller because it needs a `class` for its field path).
     * Returns the resulting set id and, when a script filter was applied, its set data.
     */
    private fun resolveSetAndFilter(
        provider: SessionDataProvider,
        baseSetId: Int,
        args: Map<*, *>,
        generation: String
    ): Pair<Int, HeapDumpSetData?> {
        HeapScriptFilters.readFilterPath(args)
        val setId = resolveSetId(provider, baseSetId, generation)
        // Without a script filter there is no set data, so the caller has to count instances
        // through a class query.
        if (HeapScriptFilters.readFilterScript(args) == null) {
            return setId to null
        }
        val setData = HeapScriptFilters.filterHeapObjects(provider, null, args, setId)
        return setData.getSetId() to setData
    }

    /**
     * Object count, shallow, retained and deep size of the instances of a class or, with
     * `set`, of a saved object set.
     */
    fun getSizes(args: Map<*, *>, session: Session): JsonNode {
        val baseSet = getLongValue(args, "set")
        // A `set` bypasses openHeapAndClass, so the last used class name is neither read nor
        // updated.
        if (baseSet != null) return getSizesForSet(baseSet, args, session)
        val (provider, className) = openHeapAndClass(args, session)
        val classes = findClassesByName(provider, className)
        val filterSuffix = FieldFilterBuilder.formatFilterArgs(args)
        val generation = generationFilter(args, provider, jfrObjectCounts = false)
        return provider.getCachedValue(
            HeapDataType(HeapQueryType.SIZES, 0, className + filterSuffix + HeapScriptFilters.scriptCacheKey(args) + ":g" + generation)
        ) {
            buildSetSizesResponse(provider, classes, args, filterSuffix, generation)
        }
    }

    /**
     * heap.sizes for a saved object set. `class`, `packageFilter` and the value filter are
     * rejected because the set already defines the objects.
     */
    private fun getSizesForSet(baseSet: Long, args: Map<*, *>, session: Session): JsonNode {
        val provider = requireHeapResultSnapshot("heap.sizes", session)
        val setId = requireSetValueId("the heap.sizes 'set' parameter", baseSet, provider)
        // The set id is validated first, so an invalid set is reported before a conflicting class
        // or packageFilter.
        if (args["class"] != null || DatasetRegistry.getPackageFilter(args) != null) {
            throw ToolException("'class' and 'packageFilter' cannot be combined with 'set' - the set already defines the objects")
        }
        // heap.sizes with a set rejects packageFilter as well as the value filter, while
        // heap.instances with a set only rejects class.
        if (FieldFilterBuilder.formatFilterArgs(args).isNotBlank()) {
            throw ToolException("the value filter cannot be combined with 'set' - it needs a 'class' for the field path, use 'filterScript' instead")
        }
        val generation = generationFilter(args, provider, jfrObjectCounts = false)
        return provider.getCachedValue(
            HeapDataType(HeapQueryType.SIZES, 0, "set:" + baseSet + HeapScriptFilters.scriptCacheKey(args) + ":g" + generation)
        ) {
            buildSetCountsResponse(provider, setId, args, generation)
        }
    }

    private fun buildSetSizesResponse(
        provider: SessionDataProvider,
        classes: List<ClassDescriptor>,
        args: Map<*, *>,
        filterSuffix: String,
        generation: String
    ): JsonNode {
        val setData = fetchSizeData(provider, classes, args, filterSuffix, generation)
        val deepSizes = (provider.context as DataProvider).request(
            RequestType.HEAP_DUMP_DEEP_SIZE_SET,
            DeepSizeSetRequest(setData.getSetId())
        ) as HeapDumpDeepSizeSetData
        // A retained-size analysis that ran out of memory becomes a tool error instead of a
        // response with sizes.
        checkOutOfMemory(deepSizes)
        return parseDataset(serializeSizes(setData, deepSizes))
    }

    /** Count and shallow size summed over the classes of the set, plus retained and deep size. */
    private fun buildSetCountsResponse(
        provider: SessionDataProvider,
        baseSetId: Int,
        args: Map<*, *>,
        generation: String
    ): JsonNode {
        // Only the set id is used here. Count and shallow size come from the per-class rows of the
        // set, not from the script filter's set data.
        val (setId) = resolveSetAndFilter(provider, baseSetId, args, generation)
        val classData = (provider.context as DataProvider).request(
            RequestType.HEAP_DUMP_CLASSES,
            HeapClassesRequest(setId, false)
        ) as HeapDumpClasses
        val deepSizes = (provider.context as DataProvider).request(
            RequestType.HEAP_DUMP_DEEP_SIZE_SET,
            DeepSizeSetRequest(setId)
        ) as HeapDumpDeepSizeSetData
        checkOutOfMemory(deepSizes)
        return parseDataset(StringWriter().also { out ->
            ZendeNoMcpServer.jsonMapper.createGenerator(out)
                .use { gen ->
                    gen.writeStartObject()
                    // Both sums start at 0L and accumulate as Long, so an empty class list yields
                    // 0.
                    gen.writeNumberProperty("count", classData.getClasses().fold(0L) { sum, row -> sum + row.getInstanceCount() })
                    gen.writeNumberProperty("shallowBytes", classData.getClasses().fold(0L) { sum, row -> sum + row.getShallowSize() })
                    gen.writeNumberProperty("retainedBytes", deepSizes.getRetainedSize())
                    gen.writeNumberProperty("deepBytes", deepSizes.getDeepSize())
                    gen.writeEndObject()
                }
        }.toString())
    }

    /** Parses the `generation` argument into "", "new" or "old" (see [resolveSetId]). */
    private fun generationFilter(args: Map<*, *>, provider: SessionDataProvider, jfrObjectCounts: Boolean): String {
        val generation = args["generation"]?.toString()?.trim().orEmpty()
        if (generation.isBlank()) {
            return ""
        }
        // The value is checked before the JFR rule, so an invalid value reports the format error
        // even for JFR object counts.
        if (generation != "new" && generation != "old") {
            throw ToolException("generation must be 'new' or 'old' - objects allocated after or before the last markHeap action")
        }
        // For JFR object counts, any non-blank generation is rejected.
        if (jfrObjectCounts) {
            throw ToolException("the generation filter is not available for JFR object counts")
        }
        // A generation split needs a heap mark in the dump; without one the filter cannot be
        // applied.
        if (!provider.session.hasHeapMark()) {
            throw ToolException("this heap dump has no heap mark - run attached_action with action markHeap in the recording session before create_heap_dump, then dump again")
        }
        return generation
    }

    /**
     * Heap data of [heapQueryType]. [jfrObjectCounts] selects JFR object counts instead of a
     * heap dump.
     */
    fun queryHeap(
        heapQueryType: HeapQueryType,
        args: Map<*, *>,
        session: Session,
        jfrObjectCounts: Boolean = false
    ): JsonNode {
        val provider = requireHeapResult(
            snapshotUnavailableMessage("heap") + ". Do not load a baseline snapshot when you want to analyze the heap",
            session
        )
        provider.categoryRequired(if (jfrObjectCounts) Subsystem.HEAP_OBJECT_COUNT else Subsystem.HEAP_DUMP)
        // Without a packageFilter, an empty filter string is passed on.
        val filter = DatasetRegistry.getPackageFilter(args) ?: ""
        // The generation is parsed here even for JFR so that a passed value is rejected. It only
        // reaches the heap dump query.
        val generation = generationFilter(args, provider, jfrObjectCounts = jfrObjectCounts)
        return if (jfrObjectCounts) {
            parseDataset(ObjectCountExporter.exportObjectCounts(provider, heapQueryType, null, filter))
        } else {
            HeapDumpTools.query(provider, heapQueryType, filter = filter, id = null, which = generation)
        }
    }

    /**
     * Total shallow, retained and deep bytes of a selected list of object ids. Accepts up to
     * [MAX_SET_SIZE] ids; the result carries `count`, `shallowBytes`, `retainedBytes` and
     * `deepBytes`, like the JSON of heap.sizes.
     */
    fun getObjectSizes(ids: List<Long>, session: Session): JsonNode {
        if (ids.isEmpty()) {
            throw ToolException("sizes() takes a non-empty array of object ids")
        }
        // The size check runs before the snapshot is required, so an oversized list fails without
        // touching the heap dump.
        if (ids.size > MAX_SET_SIZE) {
            throw ToolException("sizes() accepts at most $MAX_SET_SIZE object ids, got ${ids.size} - analyze a smaller selection")
        }
        val provider = requireHeapResultSnapshot("sizes", session)
        // Collect the internal ids of the objects into one object set
        val refIds = LongArrayList(ids.size)
        for (objectId in ids) {
            // Any failure to resolve an id becomes the same tool error naming that id. The
            // original exception is not passed on.
            val lookupResult = try {
                provider.lookup(objectId)
            } catch (e: Exception) {
                throw ToolException("sizes() could not resolve the object id $objectId - bind ids from rows of heap.instances, heap.biggestObjects or a reference result")
            }
            // Only heap object ids are accepted. Set values and ids of other data types are
            // rejected before any set is built.
            when (val type = lookupResult.dataType) {
                is HeapDataType -> {
                    if (type.viewType == HeapQueryType.OBJECT_SET) {
                        throw ToolException("sizes() takes ids of heap objects, not a set value - pass it to the heap.sizes dataset with the set parameter instead")
                    }
                }

                else -> throw ToolException("sizes() takes ids of heap objects, not performance expansionIds")
            }
            // Only the internal ids are collected; they are all turned into one object set
            // afterwards.
            refIds.add(lookupResult.internalId.toLong())
        }
        val setData = (provider.context as DataProvider).request(
            RequestType.HEAP_DUMP_SET,
            ObjectIdSetRequest(0, refIds, ObjectIdSetRequest.IdType.OBJECT_IDS)
        ) as HeapDumpSetData
        val deepSizes = (provider.context as DataProvider).request(
            RequestType.HEAP_DUMP_DEEP_SIZE_SET,
            DeepSizeSetRequest(setData.getSetId())
        ) as HeapDumpDeepSizeSetData
        // The out-of-memory check comes before serialization, so no size result is returned from a
        // failed analysis.
        checkOutOfMemory(deepSizes)
        return parseDataset(serializeSizes(setData, deepSizes))
    }

    /** Maps the out-of-memory flag of a retained-size result to a tool error. */
    private fun checkOutOfMemory(deepSizes: HeapDumpDeepSizeSetData) =
        if (deepSizes.isOutOfMemory()) throw ToolException(OUT_OF_MEMORY_MESSAGE) else Unit

    /** Serializes "count", "shallowBytes", "retainedBytes" and "deepBytes". */
    private fun serializeSizes(result: HeapDumpSetData, deepSizes: HeapDumpDeepSizeSetData): String =
        StringWriter().also { out ->
            ZendeNoMcpServer.jsonMapper.createGenerator(out)
                .use { gen ->
                    gen.writeStartObject()
                    gen.writeNumberProperty("count", result.getCount().toLong())
                    gen.writeNumberProperty("shallowBytes", result.getShallowSize())
                    gen.writeNumberProperty("retainedBytes", deepSizes.getRetainedSize())
                    gen.writeNumberProperty("deepBytes", deepSizes.getDeepSize())
                    gen.writeEndObject()
                }
        }.toString()

    /**
     * Instance rows of a class or, with `set`, of a saved object set, at most `limit` rows.
     * `instancesTotal` is only written when there are more instances than rows.
     */
    fun getInstances(args: Map<*, *>, session: Session): JsonNode {
        val baseSet = getLongValue(args, "set")
        if (baseSet != null) return getInstancesForSet(baseSet, args, session)
        val (provider, className) = openHeapAndClass(args, session)
        // The limit is checked before the class lookup, so an out-of-range limit fails before an
        // unknown class does.
        val limit = resolveLimit(args)
        val classes = findClassesByName(provider, className)
        val filterSuffix = FieldFilterBuilder.formatFilterArgs(args)
        val generation = generationFilter(args, provider, jfrObjectCounts = false)
        // The limit is part of the HeapDataType, so results for different limits are requested and
        // cached separately.
        val heapDT = HeapDataType(
            HeapQueryType.INSTANCES,
            limit,
            className + filterSuffix + HeapScriptFilters.scriptCacheKey(args) + ":g" + generation
        )
        val result = provider.getCachedValue(heapDT) {
            buildInstancesResponse(provider, classes, args, filterSuffix, generation, heapDT, limit)
        }
        // Without a 'class' argument, report which class was used
        return if (args["class"] == null) JsonNodeFactory.instance.objectNode().setAll(result).put("class", className) else result
    }

    /**
     * heap.instances for a saved object set. `class` and the value filter are rejected
     * because the set already defines the objects.
     */
    private fun getInstancesForSet(baseSet: Long, args: Map<*, *>, session: Session): JsonNode {
        val provider = requireHeapResultSnapshot("heap.instances", session)
        val setId = requireSetValueId("the heap.instances 'set' parameter", baseSet, provider)
        if (args["class"] != null) {
            throw ToolException("'class' cannot be combined with 'set' - the set already defines the objects")
        }
        if (FieldFilterBuilder.formatFilterArgs(args).isNotBlank()) {
            throw ToolException("the value filter cannot be combined with 'set' - it needs a 'class' for the field path, use 'filterScript' instead")
        }
        val limit = resolveLimit(args)
        val generation = generationFilter(args, provider, jfrObjectCounts = false)
        val heapDT = HeapDataType(
            HeapQueryType.INSTANCES,
            limit,
            "set:" + baseSet + HeapScriptFilters.scriptCacheKey(args) + ":g" + generation
        )
        return provider.getCachedValue(heapDT) {
            buildSetInstancesResponse(provider, setId, args, generation, heapDT, limit)
        }
    }

    /**
     * Retained classes of one object, by the `id` of a biggest object from
     * heap.biggestObjects.
     */
    fun getRetained(args: Map<*, *>, session: Session): JsonNode {
        // Any present `generation` argument is rejected here, even an empty one, while the other
        // tools treat blank as no filter.
        if (args["generation"] != null) {
            throw ToolException("the generation filter is supported on heap.classes, heap.biggestObjects and heap.instances, not on retained()")
        }
        val id = getLongValue(args, "id")
            ?: throw ToolException("'id' not provided - retained() takes the id of a biggest object from heap.biggestObjects")
        val provider = requireHeapResultSnapshot("retained", session)
        val filter = DatasetRegistry.getPackageFilter(args) ?: ""
        return HeapDumpTools.query(provider, HeapQueryType.RETAINED_CLASSES, filter = filter, id = id)
    }

    // ---------- heap.instances browsing ----------
    /** Total instance count of a set. */
    private fun countInstances(provider: SessionDataProvider, setId: Int): Long = ((provider.context as DataProvider).request(
        RequestType.HEAP_DUMP_CLASSES, HeapClassesRequest(setId, false)
    ) as HeapDumpClasses).getClasses().fold(0L) { sum, row -> sum + row.getInstanceCount() }

    /**
     * The default is DEFAULT_LIMIT and the maximum is MAX_LIMIT; the message points callers to
     * slicing instead of larger limits.
     */
    private fun resolveLimit(args: Map<*, *>): Int =
        getIntInRange(args, "limit", DEFAULT_LIMIT, MAX_LIMIT, "slice with .[0:N] in the expression instead of fetching more rows")

    /** Instance rows of a set, with the total instance count and the id of the set. */
    private fun buildInstancesJson(
        provider: SessionDataProvider,
        heapDT: HeapDataType,
        setId: Int,
        total: Long,
        limit: Int
    ): ObjectNode {
        val resultSet = (provider.context as DataProvider).request(
            RequestType.HEAP_DUMP_HEAP_ITEMS,
            HeapItemQueryRequest(
                setId, limit,
                ObjectRole.INSTANCE, false
            )
        ) as HeapDumpHeapItemData
        return parseObjectDataset(StringWriter().also { out ->
            ZendeNoMcpServer.jsonMapper.createGenerator(out)
                .use { gen ->
                    gen.writeStartObject()
                    // instancesTotal is written only when the total exceeds the number of rows
                    // returned. With 5000 instances and limit 200, the 200 rows come with
                    // instancesTotal 5000; with 150 instances and limit 200 it is left out.
                    gen.writeLongField("instancesTotal", total.takeIf { it > resultSet.getItems().size })
                    // The set id is registered so that it can be passed back as the `set` argument
                    // of heap.sizes or heap.instances.
                    gen.writeNumberProperty("set", provider.register(objectSetSentinel, setId))
                    gen.writeArrayPropertyStart("instances")
                    for (obj in resultSet.getItems()) {
                        gen.writeStartObject()
                        // Each row id is registered under heapDT, whose view type is INSTANCES
                        // rather than OBJECT_SET, so getObjectSizes accepts these ids.
                        gen.writeNumberProperty("id", provider.register(heapDT, obj.getIndex().toInt()))
                        gen.writeStringProperty("class", obj.getClassDescriptor().getClassName())
                        gen.writeStringProperty("name", obj.getName())
                        gen.writeNumberProperty("shallowSize", obj.getShallowSize())
                        // Only positive retained sizes are written
                        gen.writeLongField("retainedSize", obj.getRetainedSize().takeIf { it > 0L })
                        gen.writeNonZeroInt("ageMillis", obj.getAgeMillis())
                        gen.writeEndObject()
                    }
                    gen.writeEndArray()
                    gen.writeEndObject()
                }
        }.toString())
    }

    private fun buildInstancesResponse(
        provider: SessionDataProvider,
        classes: List<ClassDescriptor>,
        args: Map<*, *>,
        filterSuffix: String,
        generation: String,
        heapDT: HeapDataType,
        limit: Int
    ): ObjectNode {
        val result = fetchSizeData(provider, classes, args, filterSuffix, generation)
        return buildInstancesJson(provider, heapDT, result.getSetId(), result.getCount().toLong(), limit)
    }

    private fun buildSetInstancesResponse(
        provider: SessionDataProvider,
        baseSetId: Int,
        args: Map<*, *>,
        generation: String,
        heapDT: HeapDataType,
        limit: Int
    ): ObjectNode {
        val (setId, scriptSetData) = resolveSetAndFilter(provider, baseSetId, args, generation)
        // Without a script filter there is no set data - count the instances instead
        val total = scriptSetData?.getCount()?.toLong() ?: countInstances(provider, setId)
        return buildInstancesJson(provider, heapDT, setId, total, limit)
    }

    /**
     * Class descriptors of the heap dump with the given name. Errors when no class matches
     * the name.
     */
    fun findClassesByName(provider: SessionDataProvider, className: String): List<ClassDescriptor> {
        val matches = loadClassesByName(provider, className)
        // An empty match list is an error here; loadClassesByName returns it unchanged.
        if (matches.isEmpty()) {
            throw ToolException("no class named '$className' in the heap dump - use a name value from heap.classes")
        }
        return matches
    }

    /** Class descriptors with the given name, without the not-found error. */
    fun loadClassesByName(provider: SessionDataProvider, className: String): List<ClassDescriptor> {
        val heapDump: HeapDumpData = provider.context.heapDump()
        return filterClassesByName(heapDump, provider.context.workset().getObjectInfos(), className)
    }

    /**
     * Heap dump classes by name, restricted to classes that carry object info themselves or
     * have an entry in [worksetObjectInfos].
     */
    fun filterClassesByName(
        heapDump: HeapDumpData,
        worksetObjectInfos: Map<ClassDescriptor, ObjectInfo>,
        className: String
    ): List<ClassDescriptor> =
        heapDump.filterClassDesc { descriptor -> isClassMatch(className, worksetObjectInfos, descriptor) }

    /**
     * The name must match exactly. Several descriptors can share a name, and all of them are kept.
     */
    private fun isClassMatch(
        className: String,
        worksetObjectInfos: Map<ClassDescriptor, ObjectInfo>,
        descriptor: ClassDescriptor
    ): Boolean = descriptor.getClassName() == className &&
            (descriptor.getObjectInfo() != null || worksetObjectInfos.containsKey(descriptor))
}
