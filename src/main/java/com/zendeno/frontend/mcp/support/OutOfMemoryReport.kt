/*
 * Builds a JSON out-of-memory report. generate writes the time and optional heap summary, then
 * asks the session for a thread dump and passes the first ThreadSnapshot to writeOutOfMemoryInfo.
 * That method counts platform thread states, writes the virtual thread count, finds the thread
 * whose top frame is the OutOfMemoryError constructor, and writes its stack trace. Both methods
 * resolve frames through the session's class registry.
 */
package com.zendeno.frontend.mcp.support

import com.zendeno.api.platform.util.SignatureParser
import com.zendeno.core.comm.RequestType
import com.zendeno.core.comm.context.PlatformContext
import com.zendeno.core.model.snapshot.SnapshotContext
import com.zendeno.core.comm.data.ThreadDumpData
import com.zendeno.core.comm.requests.ThreadDumpRequest
import com.zendeno.core.engine.thread.model.VirtualThreadInfo
import com.zendeno.core.model.ThreadRecord
import com.zendeno.core.model.ThreadSnapshot
import java.lang.Thread.State as ThreadState
import com.zendeno.core.session.DumpSession
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import java.io.StringWriter
import tools.jackson.core.JsonGenerator

/**
 * Formats an out-of-memory report from a heap dump connection, including
 * the heap summary, thread statistics with live thread counts, and
 * OutOfMemoryError stack trace.
 */
object OutOfMemoryReport {

    fun generate(
        session: DumpSession,
        context: SnapshotContext,
        info: HeapDumpInfo?
    ): String {
        val sw = StringWriter()
        val mapper = ZendeNoMcpServer.jsonMapper
        // The generator must be closed by use before sw is read at the end, because closing
        // flushes any output it still buffers.
        mapper.createGenerator(sw).use { gen ->
            gen.writeStartObject()
            writeTime(gen, context)

            if (info != null) {
                info.writeSummary(gen)
            }

            // The cast throws ClassCastException if the session answers with anything other than
            // ThreadDumpData.
            val threadInfo = session.request(
                RequestType.THREAD_DUMP, ThreadDumpRequest(false, false)
            ) as ThreadDumpData
            // Only the first snapshot is used. With none, the report holds just the time and
            // summary fields.
            val snapshot = threadInfo.threads.filterIsInstance<ThreadSnapshot>().firstOrNull()

            if (snapshot != null) {
                writeOutOfMemoryInfo(gen, context, snapshot, session)
            }

            gen.writeEndObject()
        }
        return sw.toString()
    }

    private fun writeOutOfMemoryInfo(
        gen: JsonGenerator,
        context: SnapshotContext,
        snapshot: ThreadSnapshot,
        session: DumpSession
    ) {
        var threadsRunnable = 0
        var threadsBlocked = 0
        var threadsWaiting = 0
        var threadsUnknownState = 0
        // Virtual threads are left out of the state counts. TIMED_WAITING, NEW and any other state
        // fall into threadsUnknownState.
        val platformThreads = snapshot.threads.filter { !isVirtualThread(context, it) }
        platformThreads.forEach { thread ->
            when (thread.state) {
                ThreadState.RUNNABLE -> threadsRunnable++
                ThreadState.BLOCKED -> threadsBlocked++
                ThreadState.WAITING -> threadsWaiting++
                else -> threadsUnknownState++
            }
        }

        // Only a PlatformContext supplies a virtual thread count; other contexts give 0.
        val virtualThreadCount = (context as? PlatformContext)?.virtualThreadCount() ?: 0L
        // With 3 virtual threads the keys become runnablePlatformThreads and so on; with 0 they
        // stay runnableThreads.
        val platformSuffix = if (virtualThreadCount > 0) "Platform" else ""
        gen.writeNonZeroInt("runnable${platformSuffix}Threads", threadsRunnable)
        gen.writeNonZeroInt("blocked${platformSuffix}Threads", threadsBlocked)
        gen.writeNonZeroInt("waiting${platformSuffix}Threads", threadsWaiting)
        gen.writeNonZeroInt("unknownState${platformSuffix}Threads", threadsUnknownState)
        gen.writeNonZeroLong("virtualThreads", virtualThreadCount)

        // The thread whose top frame is the OutOfMemoryError constructor
        val thread = snapshot.threads.firstOrNull { t ->
            t.frames?.let { frames ->
                if (frames.isEmpty()) {
                    false
                } else {
                    // The registry entry for the frame's classId carries both the class descriptor
                    // and the method name. A match needs the class to be
                    // java.lang.OutOfMemoryError and the method to be <init>. If no thread
                    // matches, the return below ends the report after the counts.
                    val method = session.classRegistry.findClass(frames.first().classId)
                    method?.descriptor()?.name == OutOfMemoryError::class.java.name
                            && method?.methodName == "<init>"
                }
            } ?: false
        } ?: return

        gen.writeObjectPropertyStart("outOfMemoryErrorInfo")
        // A virtual thread gets only threadType. A platform thread gets its id and name only when
        // the id is positive.
        if (isVirtualThread(context, thread)) {
            gen.writeStringProperty("threadType", "virtual_thread")
        } else if (thread.id > 0) {
            gen.writeNumberProperty("threadId", thread.id)
            context.getThreadDesc(thread.id)?.threadName?.takeIf { it.isNotEmpty() }?.let {
                gen.writeStringProperty("threadName", it)
            }
        }

        gen.writeArrayPropertyStart("stackTrace")
        // Frames whose entry is unresolved or lacks a class or method name are skipped without a
        // placeholder.
        thread.frames?.forEach { frame ->
            session.classRegistry.findClass(frame.classId)?.let { cls ->
                val className = cls.descriptor()?.name
                if (!className.isNullOrEmpty() && !cls.methodName.isNullOrEmpty()) {
                    val sb = StringBuilder()
                    sb.append(className)
                    sb.append('.')
                    sb.append(cls.methodName)
                    val sig = cls.methodSignature
                    if (!sig.isNullOrEmpty()) {
                        sb.append(SignatureParser.getVerboseArguments(sig))
                    } else {
                        sb.append("()")
                    }
                    if (frame.lineNumber > 0) {
                        sb.append(':')
                        sb.append(frame.lineNumber)
                    }
                    gen.writeString(sb.toString())
                }
            }
        }
        gen.writeEndArray()
        gen.writeEndObject()
    }

    /**
     * A thread counts as virtual only when its info is a VirtualThreadInfo with isVirtual true.
     * Anything else is treated as a platform thread.
     */
    private fun isVirtualThread(context: SnapshotContext, thread: ThreadRecord): Boolean {
        val ti = thread.threadInfo(context)
        return (ti as? VirtualThreadInfo)?.isVirtual == true
    }
}
