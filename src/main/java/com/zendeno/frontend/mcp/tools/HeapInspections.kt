/*
 * Lists and runs heap inspections against the current heap result dataset. describeInspections
 * reports the id and description of each entry in a fixed table. runInspection first picks the
 * inspected objects: the whole dump, a registered set, or a class set built from a class name
 * and/or package filter. It then builds grouping requests, either from the entry's grouper or from
 * a compiled group script, and sends each one to the dataset context. It merges the responses into
 * Group rows, sorts them by shallow size descending with the identifier as tie-break, and writes
 * them as JSON, registering internal set ids as stable numbers on the way out.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.core.comm.RequestType
import com.zendeno.core.analysis.heap.HeapInspectionType
import com.zendeno.core.comm.data.HeapDumpClasses
import com.zendeno.core.comm.data.HeapGroupData
import com.zendeno.core.comm.data.HeapObjectData
import com.zendeno.core.comm.request.heap.HeapClassesRequest
import com.zendeno.core.comm.request.heap.grouping.ArrayGrouping
import com.zendeno.core.comm.request.heap.grouping.ClassLoaderGrouping
import com.zendeno.core.comm.request.heap.grouping.ClassLoaderGroupingMode
import com.zendeno.core.comm.request.heap.grouping.DuplicateArrayGrouping
import com.zendeno.core.comm.request.heap.grouping.HeapGrouping
import com.zendeno.core.comm.request.heap.grouping.LimitedGrouping
import com.zendeno.core.comm.request.heap.grouping.PathOption
import com.zendeno.core.comm.request.heap.grouping.PrimitiveWrapperGrouping
import com.zendeno.core.comm.request.heap.grouping.ScriptGrouping
import com.zendeno.core.comm.request.heap.grouping.StackReferenceGrouping
import com.zendeno.core.comm.request.heap.grouping.ThreadLocalGrouping
import com.zendeno.core.comm.request.heap.grouping.WeakReferenceGrouping
import com.zendeno.core.model.ArrayKind
import com.zendeno.core.model.ClassDescriptor
import com.zendeno.core.model.PrimitiveWrapperType
import com.zendeno.core.model.ReferenceType
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.dump.HeapDumpTools
import com.zendeno.frontend.mcp.dump.HeapScriptApi
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.objectSetSentinel
import com.zendeno.frontend.mcp.support.requireHeapResultSnapshot
import com.zendeno.frontend.mcp.support.requireSetValueId
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.getLongValue
import com.zendeno.frontend.mcp.support.parseDataset
import com.zendeno.frontend.mcp.support.writeNonBlankString
import java.io.StringWriter
import java.util.EnumSet
import tools.jackson.databind.JsonNode

// runs the heap inspections listed by heap.inspections; each inspection is a list of grouping requests
// whose results are reported as groups
internal object HeapInspections {

    // one selectable inspection
    private class Inspection(
        val id: String,
        val type: HeapInspectionType,
        val description: String,
        // creates the grouping requests for the inspected object set
        val grouper: (setId: Int) -> List<HeapGrouping> = { listOf(HeapGrouping(it, type)) }
    )

    /**
     * Table order is the order describeInspections reports. runInspection takes the first entry
     * whose id matches, so ids must stay unique. Entries without a grouper send one HeapGrouping
     * of their own type. The custom grouping entry's grouper is never called, because
     * runInspection builds a ScriptGrouping for that id instead.
     */
    private val inspections: List<Inspection> = listOf(
        Inspection("self_referencing_objects", HeapInspectionType.SELF_REFERENCING, "objects that reference themselves"),
        Inspection("retained_by_inner_class", HeapInspectionType.INNER_CLASS_RETAINED, "objects retained by inner class back references"),
        Inspection("many_incoming_references", HeapInspectionType.MANY_INCOMING_REFERENCES, "objects with an unusually high number of referrers"),
        Inspection("null_fields", HeapInspectionType.NULL_FIELDS, "objects whose fields are all null"),
        Inspection(
            "duplicate_strings", HeapInspectionType.DUPLICATE_STRINGS, "duplicate string values with their wasted memory",
            grouper = { duplicateStringGroups(it) }
        ),
        Inspection(
            "duplicate_primitive_wrappers", HeapInspectionType.DUPLICATE_PRIMITIVE_WRAPPERS,
            "duplicated primitive wrapper values with their wasted memory, prefixed with the wrapper class",
            grouper = { duplicatePrimitiveWrapperGroups(it) }
        ),
        Inspection(
            "duplicate_arrays", HeapInspectionType.DUPLICATE_ARRAYS, "identical object arrays with their wasted memory",
            grouper = { duplicateArrayGroups(it) }
        ),
        Inspection(
            "sparse_arrays", HeapInspectionType.SPARSE_ARRAYS, "mostly empty arrays that waste memory, grouped by their share of null entries",
            grouper = { sparseArrayGroups(it) }
        ),
        Inspection(
            "zero_length_arrays", HeapInspectionType.ZERO_LENGTH_ARRAYS, "arrays with zero length",
            grouper = { zeroLengthArrayGroups(it) }
        ),
        Inspection(
            "thread_local", HeapInspectionType.THREAD_LOCAL, "objects retained through thread local variables, grouped by the field that declares the ThreadLocal",
            grouper = { threadLocalGroups(it) }
        ),
        Inspection(
            "stack_referenced", HeapInspectionType.STACK_REFERENCED, "objects retained through references from thread stacks, grouped per thread",
            grouper = { stackReferencedGroups(it) }
        ),
        Inspection(
            "weakly_referenced", HeapInspectionType.WEAKLY_REFERENCED,
            "objects that are only reachable through weak, soft, phantom or finalizer references",
            grouper = { weaklyReferencedGroups(it) }
        ),
        Inspection("duplicate_classes", HeapInspectionType.DUPLICATE_CLASSES, "classes loaded by more than one class loader"),
        Inspection("group_instances_by_loader", HeapInspectionType.INSTANCES_BY_CLASS_LOADER, "instance counts and sizes grouped per class loader"),
        Inspection(
            "group_classes_by_loader", HeapInspectionType.CLASSES_BY_CLASS_LOADER, "loaded classes grouped per class loader",
            grouper = { classLoaderGroups(it) }
        ),
        Inspection(
            "hash_map_distribution", HeapInspectionType.HASH_MAP_DISTRIBUTION,
            "hash maps grouped by the share of occupied buckets, a low share indicates poor hashCode implementations",
            grouper = { hashMapDistributionGroups(it) }
        ),
        Inspection(
            CUSTOM_GROUPING_ID, HeapInspectionType.CUSTOM_GROUPING,
            "objects grouped by a Java script: the required groupScript parameter is evaluated " +
                "per object and returns the group key string, null skips the object - see the " + HeapScriptApi.uri() +
                " resource for the script API"
        )
    )

    /**
     * Built from the table in declaration order and used to list valid values in the
     * unknown-inspection error.
     */
    val inspectionIds: List<String> = inspections.map { it.id }

    /**
     * As a const val this is inlined at compile time, so the table initializer above can use it
     * even though it is declared later in the object.
     */
    private const val CUSTOM_GROUPING_ID = "custom_grouping"

    // lists the available inspections with their descriptions
    fun describeInspections(): JsonNode {
        // The JSON is written to a string and then parsed back with parseDataset, so callers
        // receive a JsonNode.
        val writer = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(writer).use { generator ->
            generator.writeStartObject()
            // Produces {"inspections":[{"id":...,"description":...},...]} with one object per
            // table entry.
            generator.writeArrayPropertyStart("inspections")
            for (inspection in inspections) {
                generator.writeStartObject()
                generator.writeStringProperty("id", inspection.id)
                generator.writeStringProperty("description", inspection.description)
                generator.writeEndObject()
            }
            generator.writeEndArray()
            generator.writeEndObject()
        }
        return parseDataset(writer.toString())
    }

    // runs the named inspection; an optional class, packageFilter or set parameter narrows the inspected objects
    fun runInspection(map: Map<*, *>, session: Session): JsonNode {
        // The snapshot is resolved before any inspection parameter is examined.
        val dataset = requireHeapResultSnapshot("heap.inspectionResult", session)
        // Any value type is accepted through toString; a missing or null value ends the call with
        // a ToolException.
        val inspectionId = map["inspection"]?.toString()
            ?: throw ToolException("'inspection' not provided - pass it as a top-level parameter, values from heap.inspections")
        // Matching is by exact, case-sensitive id.
        val inspection = inspections.firstOrNull { it.id == inspectionId }
            ?: throw ToolException("unknown inspection '" + inspectionId + "', values: " + inspectionIds.joinToString(", "))

        val setNumber = getLongValue(map, "set")
        // A class name that is empty or only whitespace after trimming counts as absent.
        val className = map["class"]?.toString()?.trim()?.takeIf { it.isNotBlank() }
        val packageFilter = DatasetRegistry.getPackageFilter(map)
        // class handed to the group script, only known when the narrowing resolves to a single class
        var scriptClass: ClassDescriptor? = null
        // 0 when no narrowing parameter is given
        val objectSetId: Int = if (setNumber != null) {
            // A set already fixes the inspected objects, so class and packageFilter are rejected
            // alongside it rather than combined.
            if (className != null || packageFilter != null) {
                throw ToolException("'set' cannot be combined with 'class' or 'packageFilter' - the set already defines the inspected objects")
            }
            // Turns the caller's set number into the internal object set id, checked against this
            // dataset.
            requireSetValueId("the heap.inspectionResult 'set' parameter", setNumber, dataset)
        } else if (className == null && packageFilter == null) {
            0
        } else {
            // Classes matching the name and classes matching the package filter go into one list,
            // so the set covers classes that match either parameter.
            val found = ArrayList<ClassDescriptor>()
            if (className != null) {
                found += HeapSizeTools.findClassesByName(dataset, className)
            }
            if (packageFilter != null) {
                HeapDumpTools.forEachMatchingClass(dataset.context.heapDump(), packageFilter) { found += it }
            }
            if (found.isEmpty()) {
                // For example, class "Foo" with packageFilter "com.x" yields "no classes match
                // class 'Foo' and packageFilter 'com.x' - use names from heap.classes".
                val message = buildString {
                    append("no classes match ").append(className?.let { "class '$it'" } ?: "")
                        .append(packageFilter?.let { (if (className != null) " and " else "") + "packageFilter '$it'" } ?: "")
                    append(" - use names from heap.classes")
                }
                throw ToolException(message)
            }
            // With only a class name, the first matching class is handed to the script even if
            // several classes share the name. With a package filter, a class is handed over only
            // when exactly one class was collected; otherwise the script gets null.
            scriptClass = if (className != null && packageFilter == null) found.firstOrNull() else found.singleOrNull()
            // The new object set's id becomes objectSetId for every grouping request below.
            HeapQueries.createClassSet(dataset, found)
        }

        // The custom inspection needs groupScript, which is compiled against scriptClass; every
        // other inspection uses its table grouper.
        val groupings: List<HeapGrouping> = if (inspection.id == CUSTOM_GROUPING_ID) {
            val groupScript = map["groupScript"]?.toString()?.takeIf { it.isNotBlank() }
                ?: throw ToolException("'groupScript' not provided - required for the " + CUSTOM_GROUPING_ID + " inspection, see the " + HeapScriptApi.uri() + " resource for the script API")
            val script = HeapScriptFilters.compileGroupScript(dataset, scriptClass, groupScript)
            // This single ScriptGrouping replaces the table grouper for the custom inspection.
            listOf(ScriptGrouping(objectSetId, script.instance, script.descriptor))
        } else inspection.grouper(objectSetId)

        // object set ids returned by groupings that produce a single object set
        val objectSetIds = mutableListOf<Int>()
        // capped is ORed across all responses, and message keeps the explanation from the first
        // response that returned no groups.
        var capped = false
        var message: String? = null
        // Rows from every grouping are gathered here before sorting. For
        // duplicate_primitive_wrappers there is one grouping per wrapper type, so their groups all
        // land in one list.
        val rows = ArrayList<Group>()
        // Groupings are requested one after another, in the order the grouper returned them.
        for (grouping in groupings) {
            val response = dataset.context.request(RequestType.HEAP_GROUPING, grouping)
            // a grouping returns either an object set, reported per class, or a list of groups
            when (response) {
                is HeapObjectData -> {
                    if (inspection.id == CUSTOM_GROUPING_ID) {
                        // Script results are checked only for the custom inspection.
                        HeapScriptFilters.checkScriptResult(response, "groupScript")
                    }
                    // Each object-set response adds one id. Whether a top-level set is written
                    // depends on how many ids there are.
                    objectSetIds += response.objectSetId
                    // The object set is broken down per class, and each class becomes one row.
                    val parts = (dataset.context.request(
                        RequestType.HEAP_DUMP_CLASSES, HeapClassesRequest(response.objectSetId, false)
                    ) as HeapDumpClasses).classes
                    for (part in parts) {
                        // Per-class rows carry no set number, so their set can only be reported at
                        // the top level.
                        rows += Group(part.descriptor.className, part.instanceCount, part.shallowSize, null)
                    }
                }

                is HeapGroupData -> {
                    // Script results are checked for group responses as well as for object-set
                    // responses.
                    if (inspection.id == CUSTOM_GROUPING_ID) HeapScriptFilters.checkScriptResult(response, "groupScript")
                    capped = capped || response.isCapped
                    // explanation for an empty result, the first one is reported
                    if (response.groups.isEmpty() && message == null) {
                        message = response.message
                    }
                    // primitive wrapper groups are prefixed with their wrapper class
                    val wrapperGrouping = grouping as? PrimitiveWrapperGrouping
                    // For example, a wrapperType whose simpleName is Integer and a group named 42
                    // give the identifier "java.lang.Integer: 42"; other groupings add no prefix.
                    val classPrefix = if (wrapperGrouping != null) {
                        "java.lang." + wrapperGrouping.wrapperType.simpleName + ": "
                    } else ""
                    for (group in response.groups) {
                        rows += Group(
                            classPrefix + group.name, group.stats.count, group.stats.size,
                            group.stats.setId
                        )
                    }
                }

                else -> {
                    // Any other response type returns at once with a fixed message, and rows
                    // gathered from earlier groupings are dropped.
                    val writer = StringWriter()
                    ZendeNoMcpServer.jsonMapper.createGenerator(writer).use { generator ->
                        generator.writeStartObject()
                        generator.writeStringProperty("message", "the inspection did not produce groups for this heap dump")
                        generator.writeEndObject()
                    }
                    return parseDataset(writer.toString())
                }
            }
        }

        // Sorted by size descending, then by identifier ascending: sizes 100 "b", 100 "a" and 300
        // "c" come out as c, a, b.
        val sorted = rows.sortedWith(TieBreakComparator(DescendingSizeComparator()))

        // True only when exactly one object-set response arrived. With several object-set
        // responses, no top-level set is written.
        val singleSet = objectSetIds.size == 1
        val writer = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(writer).use { generator ->
            generator.writeStartObject()
            generator.writeArrayPropertyStart("groups")
            // Rows are written in sorted order, each as an object with identifier, count,
            // shallowSize and, when present, set.
            for (row in sorted) {
                generator.writeStartObject()
                writeNonBlankString(generator, "identifier", row.identifier)
                generator.writeNumberProperty("count", row.count)
                generator.writeNumberProperty("shallowSize", row.size)
                // Sets are registered only for rows that carry one, and only while the output is
                // written.
                if (row.setNumber != null) {
                    // The internal set id is registered as a stable id before it is written.
                    generator.writeNumberProperty("set", dataset.register(objectSetSentinel, row.setNumber))
                }
                generator.writeEndObject()
            }
            generator.writeEndArray()
            // when the groups carry no sets of their own, the single object set is reported at the top level
            if (singleSet && sorted.all { it.setNumber == null }) {
                // single() cannot throw here because singleSet confirmed the list holds exactly
                // one id.
                generator.writeNumberProperty("set", dataset.register(objectSetSentinel, objectSetIds.single()))
            }
            // message appears only when some group response was empty and supplied an explanation.
            message?.let { generator.writeStringProperty("message", it) }
            // A response reported that its group list was truncated, so the caller is told to
            // narrow the heap datasets first.
            if (capped) {
                generator.writeStringProperty("note", "group list capped, refine with a package filter on the heap datasets first")
            }
            generator.writeEndObject()
        }
        // Parsed back into a JsonNode, as in describeInspections.
        return parseDataset(writer.toString())
    }

    private fun duplicateStringGroups(setId: Int) =
        listOf(LimitedGrouping(setId, HeapInspectionType.DUPLICATE_STRINGS, 10))

    /**
     * One grouping per PrimitiveWrapperType entry, so each wrapper type is grouped separately and
     * later prefixed with its class.
     */
    private fun duplicatePrimitiveWrapperGroups(setId: Int) =
        PrimitiveWrapperType.entries.map { PrimitiveWrapperGrouping(setId, it) }

    /**
     * Only object arrays are compared for duplicates.
     */
    private fun duplicateArrayGroups(setId: Int) =
        listOf(DuplicateArrayGrouping(setId, HeapInspectionType.DUPLICATE_ARRAYS, 100, ArrayKind.OBJECT))

    private fun sparseArrayGroups(setId: Int) =
        listOf(LimitedGrouping(setId, HeapInspectionType.SPARSE_ARRAYS, 100))

    /**
     * Only object arrays are checked for zero length.
     */
    private fun zeroLengthArrayGroups(setId: Int) =
        listOf(ArrayGrouping(setId, HeapInspectionType.ZERO_LENGTH_ARRAYS, ArrayKind.OBJECT))

    /**
     * PathOption.DEFAULT is passed for the thread-local path.
     */
    private fun threadLocalGroups(setId: Int) =
        listOf(ThreadLocalGrouping(setId, HeapInspectionType.THREAD_LOCAL, PathOption.DEFAULT))

    /**
     * An empty set is passed as the last argument of the stack grouping.
     */
    private fun stackReferencedGroups(setId: Int) =
        listOf(StackReferenceGrouping(setId, HeapInspectionType.STACK_REFERENCED, PathOption.DEFAULT, emptySet()))

    /**
     * All ReferenceType values are included, covering every weak, soft, phantom or finalizer kind.
     */
    private fun weaklyReferencedGroups(setId: Int) =
        listOf(WeakReferenceGrouping(setId, EnumSet.allOf(ReferenceType::class.java), PathOption.DEFAULT))

    /**
     * The CLASSES mode groups loaded classes per loader, matching group_classes_by_loader;
     * group_instances_by_loader uses the default HeapGrouping instead.
     */
    private fun classLoaderGroups(setId: Int) =
        listOf(ClassLoaderGrouping(setId, ClassLoaderGroupingMode.CLASSES))

    private fun hashMapDistributionGroups(setId: Int) =
        listOf(LimitedGrouping(setId, HeapInspectionType.HASH_MAP_DISTRIBUTION, 20))

}
