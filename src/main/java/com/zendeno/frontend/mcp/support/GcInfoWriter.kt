/*
 * Writes the GC data of a dump session as JSON properties on an open Jackson generator.
 * writeGcInfo opens a gcInfo object only when pause, young, old or config data exist, fills it
 * with timing summaries via writeGcSubsystems and writeTimingStats, then adds the config object.
 * Whether that config wrote a heap maximum decides whether a session-level heapMaxMiB is written
 * after gcInfo closes. Timing figures are divided down to micros and millis, and byte sizes become
 * MiB via toRoundedDecimal.
 */
package com.zendeno.frontend.mcp.support

import com.zendeno.core.comm.ProbeSource
import com.zendeno.core.model.data.GcData
import com.zendeno.core.stats.TimingStats
import com.zendeno.core.session.DumpSession
import java.math.BigDecimal
import org.openjdk.jmc.common.item.IAttribute
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import tools.jackson.core.JsonGenerator

/**
 * Writes GC summary sections from a [GcData] bundle as JSON.
 */
object GcInfoWriter {
    private const val HEAP_MAX_MIB_PROPERTY = "heapMaxMiB"

    /**
     * Writes a `gcInfo` object into [generator] if the [gcData] have any content and adds the
     * session's heap maximum as a fallback when the GC configuration did not provide one.
     */
    fun writeGcInfo(generator: JsonGenerator, gcData: GcData?, dumpSession: DumpSession) {
        // Stays false when gcInfo is skipped, so the session fallback can still supply heapMaxMiB.
        var hasHeapMaxFromGcConfig = false
        // All four sources are checked so that no empty gcInfo object is written; collections() is
        // not part of this check.
        if (gcData != null && !(gcData.pauseTimes().isEmpty() && gcData.youngCollectionTimes().isEmpty()
                    && gcData.oldCollectionTimes().isEmpty() && gcData.configValues().isEmpty())
        ) {
            generator.writeObjectPropertyStart("gcInfo")
            writeGcSubsystems(generator, gcData)
            val collectionEvents = gcData.collections()
            // Only a pointer to the gc.collections dataset is written here, not the per-collection
            // data.
            val hasPerCollectionData = collectionEvents.any { it.hasDetails() }
            if (hasPerCollectionData) {
                generator.writeStringProperty("details", "per-collection data in the gc.collections dataset")
            }
            hasHeapMaxFromGcConfig = writeGcConfig(generator, gcData)
            generator.writeEndObject()
        }

        // Fallback heap maximum from the session when the GC configuration gave none.
        if (!hasHeapMaxFromGcConfig
            && dumpSession.config().probeSource() == ProbeSource.AGENT
        ) {
            // Only agent-sourced sessions take this fallback, and only a positive heap size is
            // written.
            val maxMemory = dumpSession.maxHeapSize()
            if (maxMemory > 0) {
                // Written at the caller's object level, beside gcInfo, whereas the configured
                // maximum sits inside gcInfo.config.
                generator.writeNumberProperty(HEAP_MAX_MIB_PROPERTY, toRoundedDecimal(maxMemory / 1024 / 1024))
            }
        }
    }

    // ===========================================================================================
    //  GC subsystem timings and configuration
    // ===========================================================================================

    fun writeGcSubsystems(generator: JsonGenerator, gcData: GcData) {
        // Young and old stay in separate accumulators for the per-collector breakdown; the
        // aggregate below is built from both.
        val pauseTimings = TimingStats.TimingAccumulator()
        val youngTimings = TimingStats.TimingAccumulator()
        val oldTimings = TimingStats.TimingAccumulator()

        pauseTimings.addAll(gcData.pauseTimes())
        youngTimings.addAll(gcData.youngCollectionTimes())
        oldTimings.addAll(gcData.oldCollectionTimes())

        val collectionTimings = TimingStats.TimingAggregate(youngTimings, oldTimings)
        // Nothing, not even the recording duration, is written when there are neither pauses nor
        // collections.
        if (pauseTimings.count() > 0 || collectionTimings.count() > 0) {
            writeDurationField(generator, "gcSubsystemRecording", gcData.recordingDuration())
            writeTimingStats(generator, "pauseEvents", pauseTimings)
            // The lambda adds young and old sub-objects inside collections before that object is
            // closed.
            writeTimingStats(generator, "collections", collectionTimings) {
                writeCollectorTimings(youngTimings, oldTimings, it)
            }
        }
    }

    /** Writes a timing report with count, µs figures and the sum in ms. */
    fun writeTimingStats(
        generator: JsonGenerator,
        name: String,
        timingStats: TimingStats,
        objectWriter: ((JsonGenerator) -> Unit)? = null
    ) {
        // A zero count writes nothing, and objectWriter is then not called.
        if (timingStats.count() > 0) {
            generator.writeObjectPropertyStart(name)
            generator.writeNumberProperty(ArgumentKeys.COUNT, timingStats.count())
            // Dividing by 1000 gives micros, e.g. an average of 2500000 is written as 2500.
            generator.writeNumberProperty("averageMicros", timingStats.average() / 1000)
            generator.writeNumberProperty("maximumMicros", timingStats.maximum() / 1000)
            // Two divisions by 1000 give millis, e.g. a total of 45000000 becomes 45.
            generator.writeNumberProperty("sumMillis", timingStats.total() / 1000 / 1000)
            if (objectWriter != null) {
                objectWriter.invoke(generator)
            }
            generator.writeEndObject()
        }
    }

    private fun writeCollectorTimings(
        youngTimings: TimingStats.TimingAccumulator,
        oldTimings: TimingStats.TimingAccumulator,
        generator: JsonGenerator
    ) {
        // The breakdown appears only when both kinds occurred; with one kind alone, no young or
        // old sub-object is written.
        if (youngTimings.count() > 0 && oldTimings.count() > 0) {
            writeTimingStats(generator, "young", youngTimings)
            writeTimingStats(generator, "old", oldTimings)
        }
    }

    /**
     * Writes a config object with the collector names, the heap bounds from the JFR events
     * ([JdkAttributes] lookups) and heapMaxMiB from the configured maximum heap size.
     * Returns whether heapMaxMiB was written.
     */
    private fun writeGcConfig(generator: JsonGenerator, gcData: GcData): Boolean {
        val probeValuesByKey = gcData.configValues()
        // Returns false without writing anything, which leaves heapMaxMiB to the session fallback.
        if (probeValuesByKey.isEmpty()) {
            return false
        }
        var hasHeapMaxFromGcConfig = false
        generator.writeObjectPropertyStart("config")
        // A missing collector name or heap value is passed on as null.
        writeStringField(
            generator,
            "youngCollector",
            readConfigValue(probeValuesByKey, "jdk.GCConfiguration", JdkAttributes.YOUNG_COLLECTOR)
        )
        writeStringField(
            generator,
            "oldCollector",
            readConfigValue(probeValuesByKey, "jdk.GCConfiguration", JdkAttributes.OLD_COLLECTOR)
        )
        writeDecimalField(
            generator,
            "heapInitialMiB",
            readHeapMiB(probeValuesByKey, "jdk.GCHeapConfiguration", JdkAttributes.INITIAL_SIZE)
        )
        writeDecimalField(
            generator,
            "heapMinMiB",
            readHeapMiB(probeValuesByKey, "jdk.GCHeapConfiguration", JdkAttributes.HEAP_MIN_SIZE)
        )
        val heapMaxFromConfig =
            readHeapMiB(probeValuesByKey, "jdk.GCHeapConfiguration", JdkAttributes.HEAP_MAX_SIZE)
        // A zero or negative configured maximum is skipped and counts as not provided.
        if (heapMaxFromConfig != null && heapMaxFromConfig.toDouble() > 0) {
            generator.writeNumberProperty(HEAP_MAX_MIB_PROPERTY, heapMaxFromConfig)
            hasHeapMaxFromGcConfig = true
        }
        generator.writeEndObject()
        return hasHeapMaxFromGcConfig
    }

    private fun attributeKey(eventTypeId: String, attribute: IAttribute<*>): String {
        // Lookups find only values stored under the event type id, a slash and the attribute
        // identifier.
        return "$eventTypeId/${attribute.identifier}"
    }

    private fun readConfigValue(probeValues: Map<String, Any?>, eventTypeId: String, attribute: IAttribute<*>): String? {
        return probeValues[attributeKey(eventTypeId, attribute)]?.toString()
    }

    private fun readHeapMiB(probeValues: Map<String, Any?>, eventTypeId: String, attribute: IAttribute<*>): BigDecimal? {
        val valueString = readConfigValue(probeValues, eventTypeId, attribute) ?: return null
        // A non-numeric string gives null instead of throwing.
        val valueBytes = valueString.toDoubleOrNull() ?: return null
        // Division is in Double, so fractions survive until rounding; e.g. 268435456 bytes gives
        // 256 MiB.
        return toRoundedDecimal(valueBytes / 1024 / 1024)
    }

}
