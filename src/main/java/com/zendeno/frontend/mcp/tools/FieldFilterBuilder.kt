/*
 * Turns tool arguments into heap-dump filter criteria and field-path steps by walking a dotted
 * field path against class descriptors, one segment at a time. Each segment's classes come from
 * the field's declared type, narrowed by class loader when several classes share that name.
 * Otherwise they come from the classes that a sampled instance actually references.
 * buildFilterCriteria picks a null, string or range filter from the last field's type descriptor,
 * and resolveFieldPath accepts only paths ending in an object field. Every rejected input surfaces
 * as a ToolException whose message tells the caller what to pass.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.core.comm.RequestType
import com.zendeno.core.comm.data.HeapDumpHeapItemData
import com.zendeno.core.comm.data.HeapDumpSingleReferences
import com.zendeno.core.comm.data.HeapObjectData
import com.zendeno.core.comm.request.heap.HeapItemQueryRequest
import com.zendeno.core.comm.request.heap.ClassQueryRequest
import com.zendeno.core.comm.heap.filter.FilterCriteria
import com.zendeno.core.comm.requests.heap.ObjectReferencesRequest
import com.zendeno.core.comm.heap.FilterOperator
import com.zendeno.core.model.ClassDescriptor
import com.zendeno.core.model.ClassDescriptorRef
import com.zendeno.core.heap.FieldInfo
import com.zendeno.core.heap.FieldPathStep
import com.zendeno.core.model.ObjectRole
import com.zendeno.core.heap.ReferenceDetail
import com.zendeno.core.heap.ValueKind
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.ToolException

// builds a field value filter from tool arguments, e.g.
// {field: "customer.name", op: "contains", value: "smith"}
object FieldFilterBuilder {
    // string fields use the string operators, object fields the null checks,
    // primitive fields ranges with from/to
    private val stringOperators = mapOf(
        "contains" to FilterOperator.CONTAINS,
        "startsWith" to FilterOperator.STARTS_WITH,
        "endsWith" to FilterOperator.ENDS_WITH,
        "equals" to FilterOperator.EQUALS,
        "regexp" to FilterOperator.REGEXP,
    )
    /**
     * These operators are accepted only when the last field's descriptor starts with L or [, so a
     * String field can also be tested for null.
     */
    private val nullOperators = mapOf(
        "null" to FilterOperator.IS_NULL,
        "nonNull" to FilterOperator.NOT_NULL,
    )

    /**
     * Lists the string keys, then the null keys, in map order; ranges are chosen through from/to
     * and have no operator key.
     */
    fun supportedOperators(): List<String> = stringOperators.keys.toList() + nullOperators.keys.toList()

    // the filter args joined into a comma separated form, empty without a field
    fun formatFilterArgs(map: Map<*, *>): String {
        // True when any filter argument other than field or ignoreCase is present.
        val hasOpArg = listOf("op", "value", "from", "to").any { map[it] != null }
        if (map["field"] == null) {
            // A field-less call with other filter arguments is an error, while a call with no
            // filter arguments at all yields "" to mean "no filter".
            return if (hasOpArg) throw ToolException("'field' not provided - pass it together with op and value, omitting the whole filter returns the unfiltered instances") else ""
        }
        // Always six positions, with missing ones left empty: {field: "a.b", op: "contains",
        // value: "x"} gives "a.b,contains,x,,,".
        return listOf("field", "op", "value", "from", "to", "ignoreCase")
            .joinToString(",") { map[it]?.toString() ?: "" }
    }

    // validates and walks the field path, then turns it into a FilterCriteria
    fun buildFilterCriteria(provider: SessionDataProvider, hops: List<ClassDescriptor>, map: Map<*, *>, baseSetId: Int): FilterCriteria {
        val fieldText = map["field"]?.toString()?.trim()
        if (fieldText.isNullOrBlank()) {
            throw ToolException("'field' not provided - pass a field path like customer.name or orders[].id for the value filter")
        }
        val op = map["op"]?.toString()?.trim().orEmpty()
        // A blank op is allowed only when from or to is given, which leads to the numeric range
        // branch further down.
        if (op.isBlank() && map["from"] == null && map["to"] == null) {
            throw ToolException("'op' not provided - pass one of ${stringOperators.keys.joinToString(", ")}, ${nullOperators.keys.joinToString(", ")} or a numeric range with from/to")
        }
        // walkFieldPath either throws or returns at least one pair, so last() is always defined;
        // the last FieldInfo decides which kind of filter is built.
        val walked = walkFieldPath(provider, hops, fieldText)
        val typeDescriptor = walked.last().second.typeDescriptor()
        val path = walked.map { it.first }
        // Null operators are checked before the String case, so "null" on a String field gives a
        // null filter and not a string-operator error.
        val nullOp = nullOperators[op]
        if (nullOp != null) {
            if (typeDescriptor.startsWith("L") || typeDescriptor.startsWith("[")) {
                return FilterCriteria.createNullFilter(baseSetId, path, nullOp)
            }
            throw ToolException("op '$op' applies to object fields, but '$fieldText' resolves to a primitive field")
        }
        // Only an exact java.lang.String descriptor takes string operators; any other object type
        // falls through to toPrimitiveCode, which rejects it.
        if (typeDescriptor == "Ljava/lang/String;") {
            val stringOp = stringOperators[op] ?: throw ToolException("string field '$fieldText' supports ${stringOperators.keys.joinToString(", ")}, not '$op'")
            val value = map["value"]?.toString()
            if (!value.isNullOrBlank()) {
                // ignoreCase counts only when the argument is the Boolean true; a string "true"
                // compares unequal and is ignored.
                return FilterCriteria.createStringFilter(baseSetId, path, stringOp, value, map["ignoreCase"] == true)
            }
            throw ToolException("'value' not provided - pass the string to compare against")
        }
        // Object descriptors reach this point only when no null operator was given, so they are
        // rejected here.
        val primitiveType = toPrimitiveCode(typeDescriptor)
            ?: throw ToolException("field '$fieldText' is an object field, only ${nullOperators.keys.joinToString(", ")} apply")
        // For primitive fields, any op other than "equals", including a blank one or a string
        // operator, is treated as a range built from from/to.
        return if (op == "equals") {
            val exact = parseTypedValue(map, primitiveType, fieldText)
                ?: throw ToolException("'value' not provided - pass the value to compare against")
            // An exact match is expressed as a range whose two bounds are the same value, e.g.
            // value=7 on an int becomes 7..7.
            FilterCriteria.createRangeFilter(baseSetId, path, exact, exact)
        } else {
            // from and to are wrapped under "value" so that parseTypedValue can be reused; an
            // absent bound comes back as null.
            val rangeFrom = parseTypedValue(mapOf("value" to map["from"]), primitiveType, fieldText)
            val rangeTo = parseTypedValue(mapOf("value" to map["to"]), primitiveType, fieldText)
            if (rangeFrom == null && rangeTo == null) {
                throw ToolException("numeric field '$fieldText' needs 'value' (with op equals) or at least one of from/to for a range")
            }
            // An open bound becomes the type's extreme, e.g. an int field with only from=5 gives
            // the range 5..Int.MAX_VALUE.
            FilterCriteria.createRangeFilter(baseSetId, path, rangeFrom ?: primitiveType.minValue(), rangeTo ?: primitiveType.maxValue())
        }
    }

    /**
     * Returns null for an absent or blank value so that callers can tell "not given" from
     * "invalid"; any unparsable text is rethrown as a ToolException.
     */
    private fun parseTypedValue(map: Map<*, *>, type: Char, field: String): Any? {
        val text = map["value"]?.toString()?.takeIf { it.isNotBlank() } ?: return null
        return try {
            when (type) {
                'Z' -> when {
                    // Booleans accept only true or false in any case; "1" or "yes" fails. For 'C',
                    // single() fails unless the text has exactly one character.
                    text.equals("true", ignoreCase = true) -> true
                    text.equals("false", ignoreCase = true) -> false
                    else -> throw IllegalArgumentException(text)
                }
                'B' -> text.toByte()
                'S' -> text.toShort()
                'I' -> text.toInt()
                'J' -> text.toLong()
                'F' -> text.toFloat()
                'D' -> text.toDouble()
                'C' -> text.single()
                else -> throw IllegalArgumentException()
            }
        } catch (e: Exception) {
            // Every parse failure, such as a NumberFormatException or an overflow like "300" for a
            // byte, is reported with the field name and type name.
            throw ToolException("'$text' is not a valid ${typeName(type)} value for field '$field'")
        }
    }

    /**
     * Float and double use -MAX_VALUE because their MIN_VALUE is the smallest positive value, not
     * the most negative one.
     */
    private fun Char.minValue(): Any = when (this) {
        'Z' -> false
        'B' -> Byte.MIN_VALUE
        'S' -> Short.MIN_VALUE
        'I' -> Int.MIN_VALUE
        'J' -> Long.MIN_VALUE
        'F' -> -Float.MAX_VALUE
        'D' -> -Double.MAX_VALUE
        'C' -> Char.MIN_VALUE
        else -> throw IllegalArgumentException(toString())
    }

    private fun Char.maxValue(): Any = when (this) {
        'Z' -> true
        'B' -> Byte.MAX_VALUE
        'S' -> Short.MAX_VALUE
        'I' -> Int.MAX_VALUE
        'J' -> Long.MAX_VALUE
        'F' -> Float.MAX_VALUE
        'D' -> Double.MAX_VALUE
        'C' -> Char.MAX_VALUE
        else -> throw IllegalArgumentException(toString())
    }

    /**
     * Gives readable type names for error messages; an unknown code falls back to "value".
     */
    private fun typeName(type: Char): String = when (type) {
        'Z' -> "boolean"
        'B' -> "byte"
        'S' -> "short"
        'I' -> "int"
        'J' -> "long"
        'F' -> "float"
        'D' -> "double"
        'C' -> "char"
        else -> "value"
    }

    /**
     * Only a one-character descriptor that is one of the eight primitive codes counts, so "[I" or
     * "Ljava/lang/Integer;" yields null.
     */
    private fun toPrimitiveCode(typeDescriptor: String): Char? {
        val code = typeDescriptor.last()
        return if (typeDescriptor.length == 1 && code in "ZBSIJFDC") code else null
    }

    // like walkFieldPath, but the path has to end in an object field because it
    // navigates to the objects a script is evaluated on
    fun resolveFieldPath(provider: SessionDataProvider, hops: List<ClassDescriptor>, path: String): List<FieldPathStep> {
        val walked = walkFieldPath(provider, hops, path)
        val typeDescriptor = walked.last().second.typeDescriptor()
        // Each walked step stays in the result, including the extra array-element step, so
        // "orders[]" ends on the elements.
        if (!typeDescriptor.startsWith("L") && !typeDescriptor.startsWith("[")) {
            throw ToolException("field path '$path' ends in a primitive field - the path must navigate to the objects the script is evaluated on")
        }
        return walked.map { it.first }
    }

    // resolves a field path like customer.name or orders[].id segment by segment
    // against the given classes, a segment ending in '[]' steps into the elements
    // of an object array field
    private fun walkFieldPath(provider: SessionDataProvider, hops: List<ClassDescriptor>, path: String): List<Pair<FieldPathStep, FieldInfo>> {
        // Each segment adds one step, or two for a segment ending in "[]"; every step is paired
        // with the FieldInfo it came from.
        val result = mutableListOf<Pair<FieldPathStep, FieldInfo>>()
        var currentHops = hops
        // Blank segments are dropped, so "a..b" walks like "a.b" and an empty path reaches the
        // empty-path error at the end.
        val segments = path.split('.').filter { it.isNotBlank() }
        segments.forEachIndexed { index, raw ->
            val prevHops = currentHops
            val isArray = raw.endsWith("[]")
            val name = raw.removeSuffix("[]").trim()
            // Only the first class is used for error messages; an empty hop list means the
            // previous field's type could not be traversed.
            val hop = currentHops.firstOrNull()
                ?: throw ToolException("cannot resolve '$name' in the field path '$path': the previous hop does not declare fields")
            // The field is looked up in every candidate class, since the same class name can be
            // loaded by several class loaders.
            val matches = currentHops.mapNotNull { cls -> findField(cls, name) }
            if (matches.isEmpty()) {
                // Lists at most 20 field names of the first class, preferring fields() over
                // declaredFields().
                val hint = fieldsOf(hop)?.take(20)?.joinToString(", ", ", fields: ") { it.fieldName() } ?: ""
                throw ToolException("no field '$name' in ${hop.typeName()}$hint")
            }
            val first = matches.first()
            // All matches must share one descriptor, otherwise the following hop could resolve to
            // unrelated classes.
            if (matches.any { it.typeDescriptor() != first.typeDescriptor() }) {
                throw ToolException("field '$name' in the field path '$path' has different types across class loaders")
            }
            // DECLARED_FIELD is chosen only when the FieldInfo object is identical (===) to one in
            // its declaring class's declared fields.
            val type = if (first.isInOwnClass()) ValueKind.DECLARED_FIELD else ValueKind.FIELD
            val step = FieldPathStep(type, matches.map { it.declaringClass() }, name)
            if (isArray) {
                // the field has to be declared as an object array or reference object arrays
                val fieldArrayDescriptor = first.typeDescriptor()
                // A field not declared as an array is still accepted when a sampled instance holds
                // an array-class object in it, e.g. an Object field holding a String[].
                if (!fieldArrayDescriptor.startsWith("[")
                    && findReferencedClasses(provider, prevHops, name).none { it.typeName().endsWith("[]") }
                ) {
                    throw ToolException("field '$name' in ${hop.typeName()} is not an object array, '[]' needs an object array field")
                }
                // The field step and the array-element step share the same FieldInfo; for
                // primitive or nested arrays arrayElementClassName returns null and the next hop
                // list is empty.
                result.add(step to first)
                // an extra step for the elements of the array
                result.add(FieldPathStep(ValueKind.ARRAY_ELEMENTS) to first)
                // the next segment is resolved against the element class
                currentHops = resolveHopClasses(
                    provider,
                    arrayElementClassName(fieldArrayDescriptor)?.takeIf { it.isNotBlank() },
                    matches.map { it.declaringClass() }
                )
            } else {
                result.add(step to first)
                // A primitive or array descriptor gives no class name, so the next hop list
                // becomes empty.
                currentHops = resolveHopClasses(provider, descriptorToClassName(first.typeDescriptor()), matches.map { it.declaringClass() })
            }
            // The last segment needs no next classes, so an unresolved type ends the walk there
            // without an error.
            val isLast = index == segments.size - 1
            if (!isLast && currentHops.isEmpty()) {
                // no class found for the declared type, fall back to the classes of
                // the objects that the field references
                currentHops = findReferencedClasses(provider, prevHops, name).let { referenced ->
                    if (isArray) referenced.filter { it.typeName().endsWith("[]") }
                        .flatMap { resolveHopClasses(provider, it.typeName().removeSuffix("[]"), listOf(it)) }
                    else referenced
                }
                // Reached when neither the declared type nor a sampled instance yields a class to
                // descend into.
                if (currentHops.isEmpty()) {
                    throw ToolException("cannot resolve further hops after '$name': ${describeType(first.typeDescriptor())} has no fields to traverse, only object fields and object arrays can be intermediate hops")
                }
            }
        }
        if (result.isEmpty()) throw ToolException("field path '$path' is empty")
        return result
    }

    // whether the field is listed among the declared fields of its declaring class
    private fun FieldInfo.isInOwnClass(): Boolean =
        declaringClass().declaredFields()?.any { it === this } ?: false

    /**
     * Returns null when the descriptor reports no fields as well as when no name matches.
     */
    private fun findField(descriptor: ClassDescriptor, name: String): FieldInfo? {
        return descriptor.fields()?.firstOrNull { it.fieldName() == name }
    }

    private fun fieldsOf(descriptor: ClassDescriptor): List<FieldInfo>? =
        descriptor.fields() ?: descriptor.declaredFields()

    /**
     * "[Ljava/lang/String;" gives "java.lang.String"; primitive or multi-dimensional descriptors
     * such as "[I" or "[[L…" give null.
     */
    private fun arrayElementClassName(descriptor: String): String? =
        if (descriptor.startsWith("[L")) descriptor.removePrefix("[L").trimEnd(';').replace('/', '.') else null

    /**
     * "Ljava/util/List;" gives "java.util.List"; arrays and primitives give null.
     */
    private fun descriptorToClassName(descriptor: String): String? =
        if (descriptor.startsWith("L")) descriptor.trimStart('L').trimEnd(';').replace('/', '.') else null

    /**
     * Builds the readable type used in the "cannot resolve further hops" message.
     */
    private fun describeType(descriptor: String): String = when {
        descriptor.startsWith("L") -> descriptor.trimStart('L').trimEnd(';').replace('/', '.')
        descriptor.startsWith("[") -> "an array"
        else -> "a primitive value"
    }

    // loads the classes with the given name; when there are several, each hop
    // contributes the ones from its own class loader or from the nearest parent
    // loader that has any, and all of them if no loader in the chain has one
    private fun resolveHopClasses(provider: SessionDataProvider, name: String?, hops: List<ClassDescriptor>): List<ClassDescriptor> {
        // A null name means a primitive or array type, so there is nothing to load.
        name ?: return emptyList()
        val candidates = HeapSizeTools.loadClassesByName(provider, name)
        // Zero or one candidate needs no class-loader matching.
        if (candidates.size <= 1) return candidates
        val classObjects = provider.context.snapshot().classObjects()
        // The key is null for classes whose loader is unknown, and the loader chain walk never
        // looks up that key.
        val hopsByLoaderId = candidates.groupBy { classObjects[it]?.classLoader()?.objectId() }
        // Caches parent lookups across hops, so each loader's references are fetched at most once
        // per call.
        val parentIdOf = HashMap<Long, Long>()
        // Collecting into a set removes classes that several hops contribute; a hop whose loader
        // chain has no match contributes every candidate.
        return hops.flatMapTo(mutableSetOf()) { hop ->
            val visited = HashSet<Long>()
            // Walks from the hop's loader up through its parents and stops at -1 or at a loader
            // already visited; an unknown loader gives an empty walk.
            generateSequence(classObjects[hop]?.classLoader()?.objectId()) {
                if (it != -1L && visited.add(it)) parentIdOf.getOrPut(it) { findParentLoaderId(provider, it) } else null
            }
                .firstNotNullOfOrNull { hopsByLoaderId[it]?.takeIf { matches -> matches.isNotEmpty() } }
                ?: candidates
        }.toList()
    }

    // the object held in the "parent" field of java.lang.ClassLoader of the given
    // class loader, -1 if there is none
    private fun findParentLoaderId(provider: SessionDataProvider, objectId: Long): Long {
        val dataProvider = provider.context
        // Fetches all outgoing references of the loader object, with Int.MAX_VALUE as the limit,
        // so the parent field cannot be cut off.
        val references = dataProvider.request(RequestType.OUTGOING_REFERENCES, ObjectReferencesRequest(objectId, false, null, Int.MAX_VALUE, 0)) as HeapDumpSingleReferences
        return references.references().firstNotNullOfOrNull { ref ->
            if (ref.kind() != ValueKind.FIELD) return@firstNotNullOfOrNull null
            // The reference's field index is resolved against the fields of the class it names;
            // any lookup that fails skips that reference.
            val field = provider.context.heapDump().getClassDesc(ref.classId())?.fields()?.getOrNull(ref.fieldIndex())
                ?: return@firstNotNullOfOrNull null
            // Only the field named "parent" that java.lang.ClassLoader declares counts, so
            // same-named fields in loader subclasses are skipped.
            if (field.fieldName() != "parent" || field.declaringClass().className() != "java.lang.ClassLoader") return@firstNotNullOfOrNull null
            (ref as ReferenceDetail).target()?.id() ?: -1L
        } ?: -1L
    }

    // classes of the objects that the named field references in instances of the
    // given classes
    private fun findReferencedClasses(provider: SessionDataProvider, hops: List<ClassDescriptor>, name: String): List<ClassDescriptor> =
        hops.mapNotNull { hop -> findReferencedClass(provider, hop, name) }.distinct()

    // looks at the references of one instance of the class and returns the class of
    // the object held in the named field
    private fun findReferencedClass(provider: SessionDataProvider, hop: ClassDescriptor, name: String): ClassDescriptor? {
        // Builds the instance set of the single class, then fetches just one instance of it.
        val result = provider.context.request(RequestType.HEAP_DUMP_SET, ClassQueryRequest(0, listOf(ClassDescriptorRef(hop)), false))
        val classData = result as? HeapObjectData ?: return null
        val dataProvider = provider.context
        val objects = dataProvider.request(RequestType.HEAP_DUMP_HEAP_ITEMS, HeapItemQueryRequest(classData.selection(), 1, ObjectRole.INSTANCE, false)) as HeapDumpHeapItemData
        val objectId = objects.items().firstOrNull()?.id() ?: return null
        // Reads up to 1000 outgoing references of that one instance.
        val data = dataProvider.request(RequestType.OUTGOING_REFERENCES, ObjectReferencesRequest(objectId, false, null, 1000, 0)) as HeapDumpSingleReferences
        val prefix = "field $name of "
        for (ref in data.references()) {
            val description = HeapQueries.nameOf(provider, ref)
            // References are matched by their description text; a description equal to the bare
            // prefix is excluded.
            if (description.startsWith(prefix) && description != prefix) {
                return ref.referenced().classDescriptor()
            }
        }
        // The result depends on that single instance: if its field is null or not among the first
        // 1000 references, no class is found.
        return null
    }

}
