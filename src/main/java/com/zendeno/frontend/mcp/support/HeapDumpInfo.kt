package com.zendeno.frontend.mcp.support

import com.zendeno.core.comm.data.HeapDumpSetData
import tools.jackson.core.JsonGenerator

/**
 * Holds heap statistics and an optional object selection filter from a heap dump connection.
 *
 * @property filter optional human-readable filter label, or null if no selection was applied
 * @property totalSizeBytes total heap size in bytes
 * @property objectCount total number of objects in the heap
 * @property classesWithInstances number of distinct classes that have live instances
 */
data class HeapDumpInfo(
    val filter: String?,
    val totalSizeBytes: Long,
    val objectCount: Long,
    val classesWithInstances: Long,
) {
    /** Writes heap-wide summary fields to the JSON generator, with the total size in MiB. */
    fun writeSummary(generator: JsonGenerator) {
        // Bytes are divided by 1024 twice to get MiB, so 3145728 bytes become 3.0 before rounding.
        generator.writeNumberProperty("totalSizeMiB", (totalSizeBytes.toDouble() / 1024 / 1024).roundToDecimal())
        // The summary carries no filter and gives the size in MiB, while writeObject gives the raw
        // byte count.
        generator.writeNumberProperty(OBJECT_COUNT_KEY, objectCount)
        generator.writeNumberProperty(CLASSES_WITH_INSTANCES_KEY, classesWithInstances)
    }

    /** Writes heap info fields as a named sub-object. */
    fun writeObject(generator: JsonGenerator, name: String) {
        // The caller must have an object open, because this writes a named property that holds a
        // nested object, which is closed again below.
        generator.writeObjectPropertyStart(name)
        generator.writeStringField(FILTER_KEY, filter)
        generator.writeNumberProperty("totalSizeBytes", totalSizeBytes)
        generator.writeNumberProperty(OBJECT_COUNT_KEY, objectCount)
        generator.writeNumberProperty(CLASSES_WITH_INSTANCES_KEY, classesWithInstances)
        generator.writeEndObject()
    }

    companion object factory {
        private const val OBJECT_COUNT_KEY = "objectCount"
        private const val CLASSES_WITH_INSTANCES_KEY = "classesWithInstances"
        const val FILTER_KEY = "filter"

        /** Creates a [HeapDumpInfo] from object stream statistics. */
        fun create(stats: HeapDumpSetData, filter: String? = null) = HeapDumpInfo(
            filter = filter,
            totalSizeBytes = stats.totalSize(),
            objectCount = stats.objectCount(),
            classesWithInstances = stats.classesWithInstances()
        )
    }
}
