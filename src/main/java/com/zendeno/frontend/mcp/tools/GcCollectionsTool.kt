/*
 * Turns a session's recorded GC data into one JSON string holding the configuration, the flags and
 * the collections. execute hands runTool a check that rejects sessions without GC data and a
 * runner that reads gcData, builds a time converter from the context start time and writes the
 * JSON. Collections are reduced to valid ones, capped by keeping those with the longest pauses,
 * then put back in start order. Truncation is reported with a total count, and nanosecond-style
 * values are divided by 1000 into the fields named in micros.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.core.model.data.GcData
import com.zendeno.core.model.CollectionEvent
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.VmTimeConverter
import com.zendeno.frontend.mcp.support.requireCondition
import com.zendeno.frontend.mcp.support.snapshotUnavailableMessage
import com.zendeno.frontend.mcp.support.writeNonBlankString
import com.zendeno.frontend.mcp.support.writeNonZeroLong
import com.zendeno.frontend.mcp.support.writeNumberField
import com.zendeno.frontend.mcp.support.writeValueField
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.JsonNode
import java.io.StringWriter

/**
 * Returns garbage-collection data for a session: the effective GC configuration, the GC-related JVM
 * flags, and the chronological list of recorded collections with their causes, pauses, and heap deltas.
 */
internal object GcCollectionsTool {

    /** Cap on the number of collections returned; longest pauses are kept when exceeded. */
    const val MAX_COLLECTIONS = 10_000

    /**
     * Used as the failure message in two places: when the session lacks GC data, and when gcData
     * still comes back null.
     */
    const val GC_PROBE_DESCRIPTION =
        "GC probe data: recorded by default in sessions started through this server, " +
                "in ZendeNo UI sessions only while GC recording was active, present in most JFR recordings, not available in plain heap dumps"

    /** The single view this tool offers. */
    private enum class View {
        COLLECTIONS
    }

    /**
     * The check lambda runs requireGcProbe on the provider, and the runner lambda returns the
     * serialized JSON text.
     */
    fun execute(ses: Session): JsonNode =
        ses.runTool(snapshotUnavailableMessage("GC collection"), null, View.COLLECTIONS, 0, "",
            check = { requireGcProbe(it) }) { runGcCollections(it) }

    /** Fails when the session did not record the GC probe. */
    private fun requireGcProbe(sdp: SessionDataProvider) {
        requireCondition(sdp.session.hasGcData(), GC_PROBE_DESCRIPTION)
    }

    private fun runGcCollections(sdp: SessionDataProvider): String {
        // A null gcData gets the same probe message as the check, so callers see one error for
        // both cases.
        val data = sdp.session.gcData() ?: throw ToolException(GC_PROBE_DESCRIPTION)
        // Milliseconds are multiplied by 1000 for the converter, so a start time of 1_500 ms is
        // passed as 1_500_000.
        return buildCollectionsJson(data, VmTimeConverter(sdp.context.startTimeMillis() * 1000))
    }

    private fun buildCollectionsJson(data: GcData, converter: VmTimeConverter): String {
        // Invalid events are dropped before anything is counted, so the cap test and
        // collectionsTotal both count only valid collections.
        val allCollections = data.collections().filter { it.isValid() }
        // With more than MAX_COLLECTIONS entries, the longest-pause ones are kept: of 12,000 valid
        // collections, the 2,000 with the smallest longest pause are dropped.
        val collections = if (allCollections.size > MAX_COLLECTIONS)
            allCollections.sortedByDescending { it.longestPause() }.take(MAX_COLLECTIONS)
        else
            allCollections
        // Sorting again by start time makes the output chronological, even after the pause-based
        // pruning has reordered the list.
        val sorted = collections.sortedBy { it.startTime() }

        return StringWriter().also { writer ->
            ZendeNoMcpServer.jsonMapper.createGenerator(writer).use { g ->
                g.writeStartObject()
                writeConfiguration(g, data)
                writeFlags(g, data)
                // The list only shrinks when the cap applies, so these two fields appear only
                // then; for 12,000 valid collections the output has collectionsTotal 12000,
                // truncated true and 10,000 array entries.
                if (sorted.size < allCollections.size) {
                    g.writeNumberProperty("collectionsTotal", allCollections.size)
                    g.writeBooleanProperty("truncated", true)
                }
                g.writeArrayPropertyStart("collections")
                sorted.forEach { writeCollection(g, it, converter) }
                g.writeEndArray()
                g.writeEndObject()
            }
        }.toString()
    }

    /** The effective GC configuration; numeric entries holding a huge negative value are skipped. */
    private fun writeConfiguration(g: JsonGenerator, data: GcData) {
        val config = data.configuration()
        if (config.isNotEmpty()) {
            g.writeObjectPropertyStart("configuration")
            // Sorting the map gives a stable key order in the output, whatever order the map
            // stores its entries in.
            config.toSortedMap().forEach { (key, value) ->
                val neverSet = value is Number && value.toLong() <= -9_223_372_036_854_775L
                if (!neverSet) g.writeValueField(key, value)
            }
            g.writeEndObject()
        }
    }

    /** The JVM flags with their values and origins. */
    private fun writeFlags(g: JsonGenerator, data: GcData) {
        val flags = data.flags()
        if (flags.isNotEmpty()) {
            g.writeArrayPropertyStart("flags")
            // Flags are written as objects in an array ordered by flag name.
            flags.toSortedMap().forEach { (name, value) ->
                g.writeStartObject()
                g.writeStringProperty("name", name)
                g.writeValueField("value", value.value())
                g.writeNonBlankString("origin", value.origin())
                g.writeEndObject()
            }
            g.writeEndArray()
        }
    }

    /** One collection; heap/metaspace sizes in bytes. */
    private fun writeCollection(g: JsonGenerator, c: CollectionEvent, converter: VmTimeConverter) {
        g.writeStartObject()
        g.writeNumberProperty("id", c.id)
        g.writeNumberField("startSeconds", converter.toSeconds(c.startTime()))
        // Integer division truncates, so a duration of 2_499 becomes 2.
        g.writeNumberProperty("durationMicros", c.duration() / 1000L)
        g.writeStringProperty("collector", c.collectorName())
        g.writeValueField("cause", c.cause())
        g.writeNumberProperty("longestPauseMicros", c.longestPause() / 1000L)
        g.writeNumberProperty("sumOfPausesMicros", c.sumOfPauses() / 1000L)
        // These four counts go through writeNonZeroLong, unlike the unconditional number fields
        // above.
        g.writeNonZeroLong("softRefs", c.softRefCount())
        g.writeNonZeroLong("weakRefs", c.weakRefCount())
        g.writeNonZeroLong("finalRefs", c.finalRefCount())
        g.writeNonZeroLong("phantomRefs", c.phantomRefCount())
        // When a heap snapshot is missing, its fields are left out rather than written as zero;
        // the committed size comes only from the after snapshot.
        c.heapBefore()?.let { g.writeNumberProperty("heapUsedBeforeBytes", it.used()) }
        c.heapAfter()?.let {
            g.writeNumberProperty("heapUsedAfterBytes", it.used())
            g.writeNumberProperty("heapCommittedBytes", it.committed())
        }
        // Metaspace snapshots with a negative used value are skipped as well as missing ones.
        c.metaspaceBefore()?.takeIf { it.used() >= 0 }?.let { g.writeNumberProperty("metaspaceUsedBeforeBytes", it.used()) }
        c.metaspaceAfter()?.takeIf { it.used() >= 0 }?.let { g.writeNumberProperty("metaspaceUsedAfterBytes", it.used()) }

        if (c.phases().isNotEmpty()) {
            g.writeArrayPropertyStart("phases")
            // Phases are listed longest first, not in the order they ran.
            c.phases().sortedByDescending { it.duration() }.forEach { phase ->
                g.writeStartObject()
                g.writeStringProperty("name", phase.name())
                g.writeNumberProperty("level", phase.level())
                g.writeNumberProperty("durationMicros", phase.duration() / 1000L)
                g.writeEndObject()
            }
            g.writeEndArray()
        }

        g.writeEndObject()
    }
}
