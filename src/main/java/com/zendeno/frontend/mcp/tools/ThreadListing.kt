/*
 * Builds a JSON document that lists a recording's threads for an MCP tool call. listThreads reads
 * a limit and hands rendering to runTool, tagged with the CPU subsystem, the limit as view id and
 * an empty cache key. The lambda it passes receives a SessionDataProvider and calls renderThreads.
 * renderThreads sorts all threads, writes at most `limit` entries through writeThread, and closes
 * the document. writeThread emits each thread's fields, leaving out absent ones, and
 * writeThreadTimes adds up time spent per state from the thread's state timeline.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.agent.data.collections.ByteList
import com.zendeno.agent.data.time.Timeline
import com.zendeno.core.session.DumpSession
import com.zendeno.core.model.ThreadInfo
import com.zendeno.core.model.ThreadState
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.ThreadStateFilter
import com.zendeno.frontend.mcp.support.ToolErrors
import com.zendeno.frontend.mcp.support.VmTimeConverter
import com.zendeno.frontend.mcp.support.collectThreadInfos
import com.zendeno.frontend.mcp.support.getIntInRange
import com.zendeno.frontend.mcp.support.writeNonBlankString
import com.zendeno.frontend.mcp.support.writeNumberField
import com.zendeno.frontend.mcp.support.writeStringField
import java.io.StringWriter
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.JsonNode

object ThreadListing {
  const val DEFAULT_LIMIT: Int = 1000
  const val MAX_LIMIT: Int = 10000

  fun listThreads(params: Map<*, *>, session: Session): JsonNode {
    val limit: Int = params.getIntInRange("limit", default = DEFAULT_LIMIT, max = MAX_LIMIT)

    val mode: ListMode = ListMode.LIST
    return runTool(
      session = session,
      sessionErrMsg = ToolErrors.snapshotUnavailableMessage("threads"),
      subsystem = Subsystem.CPU,
      viewType = mode,
      viewId = limit,
      cacheKey = "",
    ) { provider -> renderThreads(provider, limit) }
  }

  private fun renderThreads(provider: SessionDataProvider, limit: Int): String {
    val dumpSession: DumpSession = provider.getContext()
    val timeConverter: VmTimeConverter = VmTimeConverter(vmStartMicros = dumpSession.vmStart)
    val dumpEndTime: Long = dumpSession.threads.lastTimestamp
    val columns: Iterable<ThreadInfo> = collectThreadInfos(dumpSession)
    // Threads are sorted by start time, with ties broken by id, so that the same limit always
    // returns the same leading threads.
    val threads: List<ThreadInfo> = columns.sortedWith(
      compareBy<ThreadInfo> { it.threadStartTime }.thenBy { it.threadId },
    )

    val writer = StringWriter()
    val mapper = ZendeNoMcpServer.jsonMapper
    mapper.createGenerator(writer).use { generator: JsonGenerator ->
      generator.writeStartObject()
      generator.writeArrayPropertyStart("threads")
      for (thread: ThreadInfo in threads.take(limit)) {
        writeThread(generator, thread, provider, timeConverter, dumpEndTime)
      }

      generator.writeEndArray()
      // The total is written only when the list was cut short. For example, 1500 threads with a
      // limit of 1000 give 1000 entries and `threadsTotal` 1500.
      if (threads.size > limit) {
        generator.writeNumberProperty("threadsTotal", threads.size.toLong())
      }

      generator.writeEndObject()
    }

    return writer.toString()
  }

  private fun writeThread(
    generator: JsonGenerator,
    thread: ThreadInfo,
    provider: SessionDataProvider,
    timeConverter: VmTimeConverter,
    dumpEndTime: Long
  ) {
    generator.writeStartObject()
    generator.writeNumberProperty("threadId", thread.threadId)
    generator.writeStringProperty("name", thread.threadName)
    // Aggregator entries carry a flag instead of a group name.
    if (thread.isVirtualAggregator) {
      generator.writeBooleanProperty("virtualAggregator", true)
    }
    else {
      writeNonBlankString(generator, "group", thread.groupName)
    }

    writeNumberField(generator, "startSeconds", timeConverter.toSeconds(thread.threadStartTime))
    // A negative end time marks a thread with no recorded end, so `endSeconds` is left out.
    if (thread.threadEndTime >= 0) {
      writeNumberField(generator, "endSeconds", timeConverter.toSeconds(thread.threadEndTime))
    }

    val label: String? = stateLabel(thread.state)
    if (label != null) {
      generator.writeStringProperty("state", label)
    }

    // A creator id of 0 counts as no creator. Otherwise the creator's name is looked up by id, and
    // the lookup can return null.
    if (thread.creatingThreadId != 0L) {
      generator.writeNumberProperty("creatingThreadId", thread.creatingThreadId)
      val creator: ThreadInfo? = provider.getContext().threads.getThreadDesc(thread.creatingThreadId)
      writeStringField(generator, "creatingThread", creator?.threadName)
    }

    writeThreadTimes(generator, thread, dumpEndTime)
    // CPU time is written only when it is positive.
    if (thread.threadCPUTime > 0) {
      generator.writeNumberProperty("cpuMicros", thread.threadCPUTime)
    }

    generator.writeEndObject()
  }

  private fun writeThreadTimes(generator: JsonGenerator, thread: ThreadInfo, dumpEndTime: Long) {
    val sequence: ByteList = thread.stateSequence
    val timeline: Timeline = thread.stateTimeline
    // A thread with no recorded states gets none of the four time fields.
    if (sequence.isEmpty()) {
      return
    }

    var runnableMicros: Long = 0
    var waitingMicros: Long = 0
    var blockedMicros: Long = 0
    var netIoMicros: Long = 0
    val endUnits: Long = (if (thread.threadEndTime >= 0) thread.threadEndTime else dumpEndTime) / 10000
    // Each state lasts until the next transition, the last one until the end of the thread or the recording.
    for (i in sequence.indices) {
      val nextUnits: Long = if (i < sequence.size - 1) timeline.startAt(i + 1).toLong() else endUnits
      // For example, with starts 5 and 8 and endUnits 12, the first state lasts (8-5)*10000 =
      // 30000 and the second lasts (12-8)*10000 = 40000.
      val durationMicros = (nextUnits - timeline.startAt(i)) * 10000
      // States other than these four, such as DEAD, add to no total.
      val state: Int = sequence.stateAt(i).toInt()
      if (state == ThreadState.RUNNING.code) {
        runnableMicros += durationMicros
      }
      else if (state == ThreadState.WAITING.code) {
        waitingMicros += durationMicros
      }
      else if (state == ThreadState.BLOCKED.code) {
        blockedMicros += durationMicros
      }
      else if (state == ThreadState.NET_IO.code) {
        netIoMicros += durationMicros
      }
    }

    // All four totals are written, even when they are zero.
    generator.writeNumberProperty("runnableMicros", runnableMicros)
    generator.writeNumberProperty("waitingMicros", waitingMicros)
    generator.writeNumberProperty("blockedMicros", blockedMicros)
    generator.writeNumberProperty("netIoMicros", netIoMicros)
  }

  /**
   * The four live states map to the ThreadStateFilter keys, DEAD maps to a literal label, and null
   * or any other state gives null, so no `state` field is written.
   */
  private fun stateLabel(state: ThreadState?): String? = when (state) {
    ThreadState.RUNNING -> ThreadStateFilter.RUNNING.key
    ThreadState.WAITING -> ThreadStateFilter.WAITING.key
    ThreadState.BLOCKED -> ThreadStateFilter.BLOCKED.key
    ThreadState.NET_IO -> ThreadStateFilter.NET_IO.key
    ThreadState.DEAD -> "dead"
    else -> null
  }
}
