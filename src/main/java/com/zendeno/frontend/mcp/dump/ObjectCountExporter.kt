/*
 * Turns the jdk.ObjectCount events of a session's JFR data into a JSON string of per-class
 * instance counts and shallow sizes. exportObjectCounts writes the warning, description and
 * optional filter, then passes the generator to writeDump for a single dump or to writeDumps for
 * several. writeDumps sorts dumps by time, samples them down to MAX_DUMPS and regroups each dump's
 * class list into one ClassSeries per class, whose arrays line up with the timestamp array. Both
 * paths get their classes from selectClasses.
 */
package com.zendeno.frontend.mcp.dump

import com.zendeno.core.model.ClassDescriptor
import com.zendeno.core.model.ClassDescriptorRef
import com.zendeno.core.snapshot.data.ObjectCountEvent
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.HeapQueryType
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.roundedDivide
import com.zendeno.frontend.mcp.support.writeStringField
import java.io.StringWriter
import kotlin.math.roundToInt
import tools.jackson.core.JsonGenerator

/**
 * Exports the object counts of a session to JSON.
 */
object ObjectCountExporter {
    private const val TOTAL_SIZE_KEY = "totalSize"
    private const val DUMP_SECONDS_KEY = "dumpSecondsSinceStart"
    private const val CLASSES_KEY = "classes"

    // maximum number of dumps that are written, configurable by system property
    private val MAX_DUMPS: Int =
        System.getProperty("zendeno.mcpMaximumObjectCountDumps")?.toIntOrNull() ?: 5

    // Aggregated data for a single class
    class ClassSeries(
        val className: String, length: Int,
    ) {
        /**
         * Slot i holds the value from the i-th selected dump; null means the class was absent from
         * that dump, and it is written as JSON null.
         */
        val instanceCounts = arrayOfNulls<Long>(length)
        val shallowSizes = arrayOfNulls<Long>(length)

        /**
         * Peak shallow size over all dumps, counting missing entries as 0; classes are ranked by
         * it.
         */
        val maxShallowSize: Long
            get() = if (shallowSizes.isEmpty()) 0L else shallowSizes.maxOf { it ?: 0L }
    }

    fun exportObjectCounts(
        session: SessionDataProvider,
        type: HeapQueryType,
        warning: String?,
        filter: String
    ): String {
        // Throws IllegalStateException when there is no object-count data or it has no dumps.
        val objectCounts = ObjectCountEvent.of(session.context.jfrEvents()) ?: error("object counts are not available")
        check(objectCounts.dumps.isNotEmpty()) { "object counts are empty" }
        // The fixed JFR notice replaces the caller's warning when a non-CLASSES view was
        // requested; otherwise the caller's warning is written.
        val actualWarning =
            if (type != HeapQueryType.CLASSES)
                "Only the ${HeapQueryType.CLASSES} view is supported for JFR snapshots." else warning
        val sw = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(sw).use {
            it.writeStartObject()
            it.writeStringField("warning", actualWarning)
            it.writeStringProperty("description", "Data from the jdk.ObjectCount event.")
            if (filter.isNotBlank()) {
                it.writeStringProperty("filter", filter)
            }

            // One dump gets a scalar timestamp and a plain class list; several dumps get parallel
            // per-class arrays.
            if (objectCounts.dumps.size == 1) {
                writeDump(it, objectCounts.dumps.first(), filter, session)
            } else {
                writeDumps(it, objectCounts.dumps, filter, session)
            }

            it.writeEndObject()
        }
        return sw.toString()
    }

    fun writeDumps(
        out: JsonGenerator,
        allDumps: List<ObjectCountEvent.Dump>,
        filter: String,
        session: SessionDataProvider
    ) {
        var dumps = allDumps.sortedBy { dump -> dump.timestamp }
        // limit the number of sampled dumps
        if (dumps.size > MAX_DUMPS) {
            out.writeNumberProperty("totalDumpCount", allDumps.size)
            out.writeStringProperty("selectedDumps", "first, last, and ${MAX_DUMPS - 2} evenly spaced")
            dumps = sampleDumps(dumps, MAX_DUMPS)
        }

        // timestamps
        out.writeArrayPropertyStart(DUMP_SECONDS_KEY)
        for (dump in dumps) {
            // Each timestamp is divided by 1,000,000 through roundedDivide and clamped so no
            // negative value is written.
            out.writeNumber(dump.timestamp.roundedDivide(1_000_000).coerceAtLeast(0))
        }
        out.writeEndArray()

        // class usage
        val classData = HashMap<ClassDescriptor, ClassSeries>()
        var index = 0
        for (dump in dumps) {
            // This dump's position in the timestamp array, so every series slot lines up with its
            // time.
            val currentIndex = index++
            for (classEntry in selectClasses(dump, filter, session)) {
                val descriptor = classEntry.descriptor
                // A class first seen in a later dump gets a series sized for all dumps, so its
                // earlier slots stay null.
                val series = classData.computeIfAbsent(descriptor) { ClassSeries(it.className, dumps.size) }
                series.instanceCounts[currentIndex] = classEntry.instanceCount
                series.shallowSizes[currentIndex] = classEntry.shallowSize
            }
        }

        // write results
        out.writeArrayPropertyStart(CLASSES_KEY)
        // Ordered by peak size across the sampled dumps, not by any single dump.
        for (series in classData.values.sortedByDescending(ClassSeries::maxShallowSize)) {
            out.writeStartObject()
            out.writeStringProperty("name", series.className)
            out.writeLongArray(TOTAL_SIZE_KEY, series.shallowSizes)
            out.writeLongArray("count", series.instanceCounts)
            out.writeEndObject()
        }
        out.writeEndArray()
    }

    private fun JsonGenerator.writeLongArray(
        name: String,
        data: Array<Long?>
    ) {
        writeArrayPropertyStart(name)
        for (v in data) {
            if (v == null) writeNull() else writeNumber(v)
        }
        writeEndArray()
    }

    fun writeDump(
        out: JsonGenerator,
        dump: ObjectCountEvent.Dump,
        filter: String,
        session: SessionDataProvider
    ) {
        // Unlike writeDumps, the timestamp is one number and each class is written whole by
        // HeapDumpTools.writeClass under totalSize.
        out.writeNumberProperty(DUMP_SECONDS_KEY, dump.timestamp.roundedDivide(1_000_000).coerceAtLeast(0))
        out.writeArrayPropertyStart(CLASSES_KEY)
        for (entry in selectClasses(dump, filter, session)) {
            HeapDumpTools.writeClass(out, entry, TOTAL_SIZE_KEY)
        }
        out.writeEndArray()
    }

    private fun selectClasses(dump: ObjectCountEvent.Dump, filter: String, session: Session):
            List<ClassDescriptorRef> {
        val classes = dump.classes.sortedByDescending { entry -> entry.shallowSize }
        // A blank filter keeps every class; otherwise HeapDumpTools.filterClasses receives the
        // dump and the list already sorted by shallow size.
        return if (filter.isBlank()) classes else HeapDumpTools.filterClasses(dump, filter, classes)
    }

    // keep the first and the last entry and (maxSize - 2) evenly spaced entries in between
    private fun <T> sampleDumps(dumps: List<T>, maxSize: Int): List<T> {
        if (dumps.size <= maxSize) return dumps
        val indices = mutableSetOf(0, dumps.lastIndex)
        // With 11 dumps and maxSize 5, step is 10 / 4 = 2.5, and i = 1..3 gives 2.5, 5.0 and 7.5,
        // which round to 3, 5 and 8, so indices 0, 3, 5, 8 and 10 are kept.
        val step = dumps.lastIndex.toDouble() / (maxSize - 1)
        for (i in 1..<(maxSize - 1)) {
            indices.add((i * step).roundToInt())
        }
        // Sorting is needed because the last index went into the set second, before the middle
        // indices.
        return indices.sorted().map { dumps[it] }
    }
}
