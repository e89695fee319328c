/*
 * Builds a JSON status string for a snapshot, choosing one builder by the snapshot's probe source.
 * The full and recording builders each write into a StringWriter through the server's shared
 * Jackson mapper, then share writeCommonFields for the Java command, VM version, VM type and GC
 * info. The heap-dump builder writes only the dump summary and the VM version, and out-of-memory
 * sources are handed to OutOfMemoryReport. Each builder opens one object and closes it inside the
 * generator's use block before returning the writer's text.
 */
package com.zendeno.frontend.mcp.support

import com.zendeno.core.model.ProbeSource
import com.zendeno.core.model.SnapshotModel
import com.zendeno.core.model.data.GcData
import com.zendeno.core.model.snapshot.SnapshotContext
import com.zendeno.core.session.DumpSession
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import tools.jackson.core.JsonGenerator
import java.io.StringWriter

/**
 * JSON status reports of a snapshot or session.
 */
object JsonResponses {

    /**
     * Delegates to one builder per [ProbeSource] of the snapshot. Each source writes different
     * fields; a heap dump without [HeapDumpInfo] yields null.
     */
    fun buildStatusJson(
        snapshot: SnapshotContext, dumpSession: DumpSession,
        heapDumpInfo: HeapDumpInfo?, marked: Boolean = false, gcData: GcData? = null,
    ): String? = when (snapshot.source()) {
        ProbeSource.FULL -> buildFullStatus(snapshot, dumpSession, heapDumpInfo, marked, gcData)
        ProbeSource.RECORDING -> buildRecordingStatus(snapshot, dumpSession, gcData)
        ProbeSource.OUT_OF_MEMORY -> OutOfMemoryReport.generate(dumpSession, snapshot, heapDumpInfo)
        ProbeSource.HEAP_DUMP -> buildHeapDumpStatus(snapshot, heapDumpInfo)
    }

    private fun buildFullStatus(
        snapshot: SnapshotContext, dumpSession: DumpSession,
        heapDumpInfo: HeapDumpInfo?, marked: Boolean, gcData: GcData?,
    ): String {
        val sw = StringWriter()
        ZendeNoMcpServer.instance.jsonMapper.createGenerator(sw).use { gen ->
            gen.writeStartObject()
            // A full-source snapshot must also be a SnapshotModel, or this cast throws
            // ClassCastException.
            writeTime(gen, snapshot as SnapshotModel)
            writeCommonFields(gen, snapshot, dumpSession, "javaVersion", snapshot.javaVersion(), gcData)
            // The nested heapDump object appears only when info is given, and "marked" is written
            // only when true, so a false flag leaves the property out entirely.
            if (heapDumpInfo != null) {
                gen.writeObjectPropertyStart("heapDump")
                heapDumpInfo.writeSummary(gen)
                if (marked) gen.writeBooleanProperty("marked", true)
                gen.writeEndObject()
            }
            gen.writeEndObject()
        }
        return sw.toString()
    }

    private fun buildRecordingStatus(
        snapshot: SnapshotContext, dumpSession: DumpSession, gcData: GcData?,
    ): String {
        val sw = StringWriter()
        ZendeNoMcpServer.instance.jsonMapper.createGenerator(sw).use { gen ->
            gen.writeStartObject()
            // A recording-source snapshot must be a RecordingSnapshot; the cast is unchecked.
            val recording = snapshot as com.zendeno.core.model.snapshot.RecordingSnapshot
            // Seconds become milliseconds for formatInstant, and a start of 0 or less is left out
            // instead of being printed as the epoch.
            val startMs = recording.startTimeSeconds() * 1000
            if (startMs > 0) gen.writeStringProperty("recordingStart", formatInstant(startMs))
            // Microseconds are divided down to whole seconds, and a result of 0 or less omits the
            // property.
            val durationSeconds = roundedDivide(recording.durationMicros(), 1_000_000L)
            if (durationSeconds > 0) gen.writeNumberProperty("recordingDurationSeconds", durationSeconds)
            // Any missing link in this chain yields null, and that null is passed on as the
            // version value.
            val vmVersion = recording.vmInfo()?.systemProperties()?.getProperty("java.vm.version")
            writeCommonFields(gen, snapshot, dumpSession, VM_VERSION_KEY, vmVersion, gcData)
            gen.writeEndObject()
        }
        return sw.toString()
    }

    private const val VM_VERSION_KEY = "vmVersion"

    private fun writeCommonFields(
        gen: JsonGenerator, snapshot: SnapshotContext, dumpSession: DumpSession,
        versionKey: String, vmVersion: String?, gcData: GcData?,
    ) {
        // The Java command is written only when it is non-null and non-empty.
        if (!dumpSession.javaCommand().isNullOrEmpty()) {
            gen.writeStringProperty("javaCommand", dumpSession.javaCommand())
        }
        writeStringField(gen, versionKey, vmVersion)
        // Any VM that is not OpenJ9 is reported as "hotspot".
        gen.writeStringProperty("vmType", if (snapshot.isOpenJ9()) "openj9" else "hotspot")
        GcInfoWriter.writeGcInfo(gen, gcData, dumpSession)
    }

    private fun buildHeapDumpStatus(
        snapshot: SnapshotContext, heapDumpInfo: HeapDumpInfo?,
    ): String? {
        if (heapDumpInfo == null) return null
        val sw = StringWriter()
        ZendeNoMcpServer.instance.jsonMapper.createGenerator(sw).use { gen ->
            gen.writeStartObject()
            heapDumpInfo.writeSummary(gen)
            // The safe cast gives a null version for other snapshot types instead of throwing.
            val heapSnapshot = snapshot as? com.zendeno.core.model.snapshot.HeapDumpSnapshot
            writeStringField(gen, VM_VERSION_KEY, heapSnapshot?.vmVersion())
            gen.writeEndObject()
        }
        return sw.toString()
    }
}
