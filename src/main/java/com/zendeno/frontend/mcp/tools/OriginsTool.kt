package com.zendeno.frontend.mcp.tools

import com.zendeno.core.comm.format.FormatFrame
import com.zendeno.core.tree.FrameType
import com.zendeno.core.data.origins.OriginStore
import com.zendeno.core.data.origins.StackNode
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.ToolErrors
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.getEnumValue
import com.zendeno.frontend.mcp.support.getIntInRange
import com.zendeno.frontend.mcp.support.writeStringArray
import com.zendeno.frontend.mcp.support.writeStringField

import java.io.StringWriter
import java.util.function.BiConsumer

import tools.jackson.databind.JsonNode

/**
 * JavaScript origin data ("javascript.origins"): split ids with the event and the call stack they
 * were reported with.
 *
 * This data exists only in a recording made while the ZendeNo browser extension reported call
 * stacks from a browser driving the profiled application. If the loaded data exposes no
 * [OriginStore], the tool fails with [NOT_RECORDED_MESSAGE].
 */
object OriginsTool {
    const val DEFAULT_LIMIT = 100

    const val MAX_LIMIT = 1000

    const val SCOPE_RECORDED = "recorded"

    const val SCOPE_ALL = "all"

    /** Error text when no JavaScript origin data is available. */
    const val NOT_RECORDED_MESSAGE =
        "JavaScript origin data: a recording made while the ZendeNo browser extension reported XHR and " +
            "fetch call stacks from a browser driving the profiled application. Not produced by MCP recordings, " +
            "load a snapshot recorded with the ZendeNo UI and the browser extension"

    /**
     * One decoded origin: its split id, the optional event and the string frames of its call stack.
     */
    private class OriginEntry(val splitId: String, val event: String?, val stack: List<String>)

    private enum class OriginsMode { ORIGINS }

    /**
     * Lists the JavaScript origins of the loaded data. Data without origins yields an error.
     *
     * `scope`:
     *  - `recorded` (default): origins whose `splitId` is the name of one of the recorded methods.
     *  - `all`: every decoded origin, each flagged with whether it is also covered by the
     *    `recorded` scope.
     */
    fun listOrigins(
        arguments: Map<*, *>,
        defaultSession: Session,
    ): JsonNode {
        val limit = arguments.getIntInRange("limit", DEFAULT_LIMIT, MAX_LIMIT)
        val scope = arguments.getEnumValue("scope", listOf(SCOPE_RECORDED, SCOPE_ALL), SCOPE_RECORDED)
        return runTool(
            defaultSession,
            "javascript.origins is not available for snapshot comparisons - load only the analyzed snapshot",
            null,
            OriginsMode.ORIGINS,
            0,
            joinKeys(arguments, "scope", "limit"),
            false,
            { provider: SessionDataProvider ->
                checkRecordingLoaded(provider)
            },
            { provider: SessionDataProvider -> buildOriginsJson(provider, scope, limit) },
        )
    }

    private fun buildOriginsJson(
        provider: SessionDataProvider,
        scope: String,
        limit: Int,
    ): String {
        // A session can have a recording and still fail here when its data store is not an
        // OriginStore.
        val originData =
            provider.context.dataStore() as? OriginStore
                ?: throw ToolException(NOT_RECORDED_MESSAGE)

        // Methods with a blank or null name are skipped, so the non-null assertion below always
        // holds.
        val recordedMethods: Set<String> =
            provider.context
                .classIndex()
                .allEntries()
                .filter { classInfo -> classInfo.typeInfo()?.frameType() == FrameType.JAVASCRIPT && !classInfo.methodName.isNullOrBlank() }
                .mapTo(LinkedHashSet()) { classInfo -> classInfo.methodName!! }

        val allEntries = extractEntries(originData)
        // In the recorded scope, an origin is kept only when its split id equals the name of a
        // recorded JavaScript method.
        val considered = if (scope == SCOPE_ALL) allEntries else allEntries.filter { it.splitId in recordedMethods }
        val truncated = considered.size > limit
        val shown = considered.take(limit)

        val sw = StringWriter()
        ZendeNoMcpServer.instance.jsonMapper.createGenerator(sw).use { w ->
            w.writeStartObject()
            w.writeStringProperty("scope", scope)
            // originsTotal is written only on truncation and gives the count before the cut. For
            // example, 250 considered with limit 100 shows 100 and reports 250.
            if (truncated) w.writeNumberProperty("originsTotal", considered.size)
            w.writeArrayPropertyStart("origins")
            for (entry in shown) {
                w.writeStartObject()
                w.writeStringProperty("splitId", entry.splitId)
                w.writeStringField("event", entry.event)
                w.writeStringArray("stack", entry.stack)
                // The flag is written only in the all scope, because every entry in the recorded
                // scope matches by definition.
                if (scope == SCOPE_ALL) w.writeBooleanProperty("recorded", entry.splitId in recordedMethods)
                w.writeEndObject()
            }
            w.writeEndArray()
            w.writeEndObject()
        }
        return sw.toString()
    }

    /**
     * Decodes an [OriginStore] into entries: the split ids are grouped by the id of their node, then
     * every visited node with split ids yields one entry per split id (sorted), carrying the event and
     * the string frames collected from the node up through its parents.
     */
    private fun extractEntries(originData: OriginStore): List<OriginEntry> {
        val splitIdsByTerminal = LinkedHashMap<Int?, MutableList<String>>()
        originData.forEachOrigin(
            BiConsumer { splitId: String, terminalNode: StackNode ->
                splitIdsByTerminal
                    .getOrPut(terminalNode.id()) { ArrayList() }
                    .add(splitId)
            },
        )

        val result = ArrayList<OriginEntry>()
        originData.visitNodes(
            object : StackNode.Visitor {
                override fun visitNode(node: StackNode): Boolean {
                    // Nodes that carry no split id add no entry, but returning true keeps the
                    // visit going.
                    val splitIds = splitIdsByTerminal[node.id()] ?: return true
                    val frames = ArrayList<Any>()
                    var current: StackNode? = node
                    while (current != null) {
                        // The walk runs from the node through its parents and stops at the first
                        // node without a frame, so only frames below that point are collected.
                        val frame = current.frame() ?: break
                        frames.add(frame)
                        current = current.parent()
                    }
                    // The event is the FormatFrame closest to the node; it stays null if the path
                    // has none.
                    val event = frames.filterIsInstance<FormatFrame>().firstOrNull()?.toString()
                    // Only String frames form the stack, ordered from the node up through its
                    // parents; other frame types are dropped.
                    val stack = frames.filterIsInstance<String>()
                    // Sorting gives a stable order when several split ids share a node. They all
                    // share the same event and stack list.
                    for (splitId in splitIds.sorted()) {
                        result.add(OriginEntry(splitId, event, stack))
                    }
                    return true
                }

                override fun afterNode(node: StackNode) {
                    // no-op
                }
            },
        )
        return result
    }

    /**
     * This fails with the same message as a missing OriginStore when the session has no recording.
     */
    private fun checkRecordingLoaded(provider: SessionDataProvider) {
        ToolErrors.requireCondition(provider.session.hasRecording(), NOT_RECORDED_MESSAGE)
    }
}
