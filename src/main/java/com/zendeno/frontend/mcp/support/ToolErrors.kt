package com.zendeno.frontend.mcp.support

private const val SET_VALUE_HELP_TEXT =
    "a set value from the set property of a previous heap result (heap.inspectionResult group rows, heap.instances, retained(id))"

/** Message for a tool whose datasets cannot be used in snapshot comparisons. */
fun snapshotUnavailableMessage(tool: String): String =
    "$tool datasets are not available for snapshot comparisons"

/** Throws a [ToolException] with the message when the condition is false. */
fun requireCondition(condition: Boolean, message: String) {
    // Failure raises ToolException with the given message rather than an IllegalArgumentException.
    if (!condition) throw ToolException(message)
}

/** Returns the session as a heap data provider, or throws a [ToolException] with the message. */
fun requireHeapResult(message: String, session: Session): SessionDataProvider =
    session as? SessionDataProvider ?: throw ToolException(message)

/** Requires a heap data provider for a tool that is not available for snapshot comparisons. */
fun requireHeapResultSnapshot(tool: String, session: Session): SessionDataProvider {
    val heapResult = requireHeapResult("$tool() is not available for snapshot comparisons", session)
    // Succeeding requires a heap dump in the session, on every call.
    heapResult.categoryRequired(Subsystem.HEAP_DUMP)
    return heapResult
}

/** Resolves an id that must name a heap object, not a set value or a performance id. */
fun requireHeapObjectId(tool: String, objectId: Long, session: SessionDataProvider): SessionStableIdContent {
    val entry = session.lookup(objectId)
    val dataType = entry.dataType
    if (dataType is HeapDataType) {
        // A set value is a heap entry too, so it needs its own check and message.
        if (dataType.viewType == HeapQueryType.OBJECT_SET) {
            throw ToolException(
                "$tool() takes the id of a heap object, not a set value - " +
                    "pass it as the set parameter of heap.instances, heap.sizes or " +
                    "heap.inspectionResult, or to a referrersByClass/referencesByClass builtin"
            )
        }
    } else {
        // Every entry whose type is not HeapDataType gets this message.
        throw ToolException("$tool() takes the id of a heap object, not a performance expansionId")
    }
    return entry
}

/** Resolves an id that must name a set value and returns the set's internal id. */
fun requireSetValueId(tool: String, objectId: Long, session: Session): Int {
    val entry = session.lookup(objectId)
    val dataType = entry.dataType
    // Only OBJECT_SET heap entries pass; any other id, heap object or not, ends in the exception
    // below.
    if (dataType is HeapDataType && dataType.viewType == HeapQueryType.OBJECT_SET) {
        // Returns the set's internal id, not the objectId passed in.
        return entry.internalId
    }
    throw ToolException(
        "$tool takes a set value from the set property of a previous heap result " +
            "(heap.inspectionResult group rows, heap.instances, retained(id)) - $objectId is not a set value"
    )
}

const val HEAP_NO_MARK_MESSAGE =
    "this heap dump has no heap mark - run attached_action with action markHeap " +
        "in the recording session before create_heap_dump, then dump again"

/** Heap data type of the set of all objects. */
val objectSetSentinel = HeapDataType(HeapQueryType.OBJECT_SET, 0, "")

/** The functions above, as called through an object. */
object ToolErrors {
    fun snapshotUnavailableMessage(tool: String) = com.zendeno.frontend.mcp.support.snapshotUnavailableMessage(tool)
    fun requireCondition(condition: Boolean, message: String) = com.zendeno.frontend.mcp.support.requireCondition(condition, message)
    fun requireHeapResult(message: String, session: Session) = com.zendeno.frontend.mcp.support.requireHeapResult(message, session)
    fun requireHeapResultSnapshot(tool: String, session: Session) = com.zendeno.frontend.mcp.support.requireHeapResultSnapshot(tool, session)
}
