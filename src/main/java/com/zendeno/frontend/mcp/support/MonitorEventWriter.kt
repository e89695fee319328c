/*
 * Serializes one recorded monitor event as a JSON object through a Jackson generator. Class names,
 * thread names and stack labels are looked up through the ProfilingSession. The recording is read
 * from the session each time it is accessed, and it must be present. writeMonitorEvent drives the
 * other helpers. Its caller supplies the timestamp-to-seconds conversion and must leave the
 * generator at a point where an object may start.
 */
package com.zendeno.frontend.mcp.support

import com.zendeno.core.model.ProfilingSession
import com.zendeno.core.monitor.MonitorEvent
import com.zendeno.core.records.MonitorEventType
import com.zendeno.core.records.Recording
import com.zendeno.core.model.StackFrameRecord
import tools.jackson.core.JsonGenerator

private const val RAW_MONITOR = "[raw monitor]"
private const val UNRECORDED_OBJECT = "[unrecorded object]"

/** Label for a parked event that has no monitor object. */
private const val NO_MONITOR = "[no monitor]"

/**
 * Writes recorded monitor events as JSON objects, with their waiting and
 * owning stacks.
 */
class MonitorEventWriter(private val session: ProfilingSession) {

    /**
     * requireNotNull throws IllegalArgumentException when the session has no recording, and both
     * stack lookups in writeMonitorEvent read this property.
     */
    val recording: Recording
        get() = requireNotNull(session.recording)

    /** Writes one monitor event; durationMicros defaults to the event's own duration. */
    fun writeMonitorEvent(
        generator: JsonGenerator,
        timeSeconds: (Long) -> Double,
        event: MonitorEvent,
        durationMicros: Long = event.duration,
    ) {
        generator.writeStartObject()
        generator.writeTimeSeconds("timeSeconds", timeSeconds(event.timestamp))
        generator.writeNumberProperty("durationMicros", durationMicros)
        generator.writeStringProperty("type", stateName(event.type))
        generator.writeNumberProperty("monitorId", event.monitorId)
        generator.writeNonBlankString("monitorClass", describeMonitor(event))
        generator.writeNumberProperty("waitingThreadId", event.waitingThreadId)
        generator.writeStringField("waitingThreadName", threadName(event.waitingThreadId))
        // An owning thread id of zero means the event has no owner, so both owner fields are left
        // out.
        if (event.owningThreadId != 0L) {
            generator.writeNumberProperty("owningThreadId", event.owningThreadId)
            generator.writeStringField("owningThreadName", threadName(event.owningThreadId))
        }
        // An empty stack writes no property at all, not an empty array.
        val waiting = stackFrames(event.getWaitingStack(recording))
        if (waiting.isNotEmpty()) {
            generator.writeArrayPropertyStart("waitingStack")
            for (label in waiting) generator.writeString(label)
            generator.writeEndArray()
        }
        val owning = stackFrames(event.getOwningStack(recording))
        if (owning.isNotEmpty()) {
            generator.writeArrayPropertyStart("owningStack")
            for (label in owning) generator.writeString(label)
            generator.writeEndArray()
        }
        generator.writeEndObject()
    }

    /** Class name of the event's monitor, or a placeholder label when there is none. */
    fun describeMonitor(event: MonitorEvent): String = when {
        // This branch is checked first, so a parked event with object id 0 gets NO_MONITOR even
        // when its classId is also 0.
        event.type == MonitorEventType.PARKED && event.objectId == 0L -> NO_MONITOR
        event.classId == 0L -> RAW_MONITOR
        else -> session.classRegistry.getClassDesc(event.classId)?.className ?: UNRECORDED_OBJECT
    }

    fun stackFrames(frames: List<StackFrameRecord>): List<String> =
        formatLabels(session, frames)

    fun threadName(threadId: Long): String? = session.getThreadDesc(threadId)?.threadName

    /**
     * With no descriptor or name for thread 42, this returns "[thread 42]".
     */
    fun threadLabel(threadId: Long): String = threadName(threadId) ?: "[thread $threadId]"

    companion object {
        /**
         * This when has no else branch, so a new MonitorEventType constant will not compile until
         * it gets a name here.
         */
        fun stateName(state: MonitorEventType): String = when (state) {
            MonitorEventType.BLOCKED -> "blocked"
            MonitorEventType.WAITING -> "waiting"
            MonitorEventType.PARKED -> "parked"
        }
    }
}
