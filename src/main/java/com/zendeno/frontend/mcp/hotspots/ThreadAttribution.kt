/*
 * Checks that an expansion id refers to an unfiltered cpu performance view of a single loaded
 * session. It then resolves the node through the hotspot lookup or the call tree lookup and
 * fetches a per-thread breakdown for the node's ancestor path. The breakdown is accepted only when
 * its total equals the node's value exactly. Every refusal is raised as a ToolException whose
 * message tells the caller what to query instead. Accepted results are written as JSON into a
 * string, with threads ordered by time and capped at MAX_THREADS, and the string is parsed back
 * into a JsonNode.
 */
package com.zendeno.frontend.mcp.hotspots

import com.zendeno.core.analysis.threads.ThreadBreakdown
import com.zendeno.core.model.CallNode
import com.zendeno.core.model.ThreadInfo
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.CounterUnit
import com.zendeno.frontend.mcp.support.PerformanceDataType
import com.zendeno.frontend.mcp.support.PerformanceView
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.SessionStableIdContent
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.ThreadScope
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.ancestorsMatching
import com.zendeno.frontend.mcp.support.collectThreadInfos
import com.zendeno.frontend.mcp.support.parseDataset
import com.zendeno.frontend.mcp.support.writeNonBlankString
import com.zendeno.frontend.mcp.support.writePercentField
import com.zendeno.frontend.mcp.support.writeStringField

import java.io.StringWriter

import tools.jackson.core.JsonGenerator
import tools.jackson.databind.JsonNode

/**
 * Attributes the time of a call tree node to the threads it was measured in. Only unfiltered cpu
 * views can be attributed, and the per-thread times have to add up to the time of the node.
 */
object ThreadAttribution {
    /**
     * These are the response property names. threadsTotal is written only when more threads exist
     * than are listed, and virtualAggregator replaces the group of an aggregator thread.
     */
    const val THREADS_KEY = "threads"
    const val THREADS_TOTAL_KEY = "threadsTotal"
    const val VIRTUAL_AGGREGATOR_KEY = "virtualAggregator"

    /** Maximum number of threads listed in a response. */
    const val MAX_THREADS = 50

    /**
     * Splits the time of the node behind [expansionId] by thread. Accepts expansion ids from
     * `performance.hotspots` and `performance.callTree` queries.
     */
    fun attributeThreads(expansionId: Long, session: Session, baseline: Session? = null): JsonNode {
        // Both a baseline and a session that is not a SessionDataProvider are rejected. Past this
        // check, session is smart-cast to SessionDataProvider.
        if (session !is SessionDataProvider || baseline != null) {
            throw ToolException(
                "threads() is not available for snapshot comparisons, load only the analyzed snapshot"
            )
        }
        // The expansion id resolves to a stable id, whose data type must be a performance view.
        val stableId = session.lookup(expansionId)
        val dataType = stableId.dataType as? PerformanceDataType
            ?: throw ToolException("threads(expansionId) takes an expansionId from a " +
                "performance.hotspots or performance.callTree query")
        if (dataType.subsystem != Subsystem.CPU) {
            throw ToolException("threads(expansionId) attributes cpu views, the " +
                "${dataType.subsystem.title} subsystem aggregates the event times " +
                "of all threads")
        }
        if (dataType.filter.isNotEmpty()) {
            throw ToolException("threads(expansionId) needs the unfiltered view, " +
                "query the dataset again without packageFilter")
        }
        // This is an identity comparison on the view. Hotspot nodes are found by expansion id,
        // while every other view goes through the call tree lookup using the stable id's internal
        // id.
        return if (dataType.viewType === PerformanceView.HOTSPOTS) {
            hotspotThreads(expansionId, session, dataType)
        } else {
            callTreeThreads(expansionId, stableId, session, dataType)
        }
    }

    private fun hotspotThreads(
        expansionId: Long, session: SessionDataProvider, dataType: PerformanceDataType
    ): JsonNode {
        val node = HotspotReports.findNodeById(expansionId, dataType, session)
            ?: throw ToolException("id $expansionId not found")
        // The thread breakdown is taken from the source node's ancestor chain, not from the
        // hotspot node itself.
        val sourceNode = node.sourceNode
            ?: throw ToolException("call tree for $expansionId not found")
        val threads = session.findThreads(dataType, sourceNode.ancestorsMatching())
        // The comparison is exact equality: a node of 1000 whose threads add up to 980 is refused
        // rather than shown with a partial split.
        if (threads.totalTime != node.value) {
            throw unattributableError(session, dataType)
        }
        return buildThreadsResponse(session, dataType, node.name, node.value, threads)
    }

    /**
     * Call tree nodes that carry an exceptional run or a capped split are refused before any
     * thread lookup.
     */
    private fun callTreeThreads(
        expansionId: Long, stableId: SessionStableIdContent,
        session: SessionDataProvider, dataType: PerformanceDataType
    ): JsonNode {
        val node = CallTreeBuilder.findNode(stableId.internalId.toLong(), dataType, session)
            ?: throw ToolException("requested call tree for id $expansionId not found")
        if (node.exceptionalRun != null) {
            throw ToolException("the retained invocation of an exceptionalRun " +
                "node belongs to a single thread and cannot be attributed")
        }
        if (node.type === SplitMode.CAPPED_SPLIT) {
            throw ToolException("a capped_split node merges split values beyond " +
                "the splitting cap and cannot be attributed")
        }
        val sourceNode = node.sourceNode
            ?: throw ToolException("the source of this node is not available for thread attribution")
        // This is checked before the breakdown is fetched, so a node under a collapsed recursion
        // fails with its own message instead of the generic mismatch.
        if (isUnderCollapsedRecursion(sourceNode)) {
            throw collapsedRecursionError()
        }
        val threads = session.findThread(dataType, sourceNode.ancestorsMatching())
        if (threads.totalTime != node.value) {
            throw unattributableError(session, dataType)
        }
        return buildThreadsResponse(session, dataType, node.name, node.value, threads)
    }

    /**
     * True if an ancestor of the node below the root carries a flag, the node is then under a
     * collapsed recursion.
     */
    private fun isUnderCollapsedRecursion(sourceNode: CallNode): Boolean {
        // The walk starts at the parent, and the loop condition stops before the root, which has
        // no parent. For node, A, B, root, only A and B are checked, and a node whose parent is
        // null or is the root returns false.
        var ancestor = sourceNode.parent
        while (ancestor?.parent != null) {
            if (flagId(ancestor) > 0) {
                return true
            }
            ancestor = ancestor.parent
        }
        return false
    }

    private fun collapsedRecursionError() = ToolException(
        "the time of this node cannot be attributed to threads, it is under a " +
            "collapsed recursion - pass the expansionId of an ancestor node instead, " +
            "the node marked with recursions resolves exactly"
    )

    /**
     * The error for a node whose per-thread times do not add up to its time, with async inlining
     * named as the cause for views over all threads.
     */
    private fun unattributableError(session: SessionDataProvider, dataType: PerformanceDataType): ToolException {
        // The async inlining cause is named only when the session has results and the view covers
        // all threads; otherwise the generic mismatch text is used.
        val cause = if (session.hasResults && dataType.threadSelection == ThreadScope.AllScope) {
            "async execution inlining stitches cross-thread executions into " +
                "this view and they have no per-thread counterpart"
        } else {
            "the per-thread times did not add up to the time of this node"
        }
        return ToolException(
            "the time of this node cannot be attributed to threads, $cause - query " +
                "the dataset with a thread or threadGroup selection to attribute one " +
                "thread or group at a time"
        )
    }

    private fun buildThreadsResponse(
        session: SessionDataProvider, dataType: PerformanceDataType,
        method: String, totalTime: Long, threads: ThreadBreakdown
    ): JsonNode {
        // The unit supplies the property names for the total time and for each thread's time.
        val unit = dataType.resolveUnit(session.usesSamples())
        // Threads are sorted in descending order so that take(MAX_THREADS) keeps the largest: 73
        // threads give 50 entries plus a threadsTotal of 73.
        val timePerThread = threads.threads.sortedByDescending { it.time }
        // A thread id that is missing from this map passes null thread info to writeThreadEntry.
        val threadsById = indexThreadsById(session)
        val writer = StringWriter()
        // The use block closes the generator, which flushes it into the writer, before
        // writer.toString() is read below.
        ZendeNoMcpServer.jsonMapper.createGenerator(writer).use { generator ->
            generator.writeStartObject()
            with(generator) {
                writeStringProperty("subsystem", dataType.subsystem.title)
                writeThreadProperties(this, dataType)
                writeStringProperty("method", method)
                writeNumberProperty(unit.totalKey, totalTime)
                writeArrayPropertyStart(THREADS_KEY)
                for (threadTime in timePerThread.take(MAX_THREADS)) {
                    writeThreadEntry(threadTime, threadsById[threadTime.threadId], totalTime, unit)
                }
                writeEndArray()
                if (timePerThread.size > MAX_THREADS) {
                    writeNumberProperty(THREADS_TOTAL_KEY, timePerThread.size)
                }
            }
            generator.writeEndObject()
        }
        return parseDataset(writer.toString())
    }

    private fun JsonGenerator.writeThreadEntry(
        threadTime: ThreadBreakdown.ThreadTime, thread: ThreadInfo?,
        totalTime: Long, unit: CounterUnit
    ) {
        writeStartObject()
        writeNumberProperty("threadId", threadTime.threadId)
        writeStringField("name", thread?.threadName)
        // A virtual aggregator is marked with the flag instead of its group; other threads get a
        // group only through writeNonBlankString.
        if (thread?.isVirtualAggregator == true) {
            writeBooleanProperty(VIRTUAL_AGGREGATOR_KEY, true)
        } else {
            writeNonBlankString("group", thread?.groupName)
        }
        writeNumberProperty(unit.propertyBase, threadTime.time)
        // Each share is taken against the node's total time, not against the sum of the listed
        // threads.
        writePercentField(threadTime.time, totalTime)
        writeEndObject()
    }

    /**
     * If two ThreadInfos share a thread id, associateBy keeps the later one.
     */
    private fun indexThreadsById(session: SessionDataProvider): Map<Long, ThreadInfo> =
        collectThreadInfos<ThreadInfo>(session.getContext()).associateBy { it.threadId }
}
