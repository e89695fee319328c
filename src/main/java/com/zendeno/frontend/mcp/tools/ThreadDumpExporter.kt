/*
 * Turns the thread dumps of a session snapshot into JSON text, either as a catalog of every dump
 * or as one dump chosen by index. Both tool entry points hand a Subsystem, kind and index key to
 * Session.runTool, and their renderers read header and tree pairs through collectDumps, so both
 * use the same grouped model. A single dump is written by walking its tree depth-first in sorted
 * order. One shared node budget limits how many group and thread nodes are written, while the
 * states counts always cover the whole tree. exportDump skips the provider and builds its tree
 * directly from a ThreadDumpContext.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.core.b.ThreadDumpContext
import com.zendeno.core.i.DumpHeader
import com.zendeno.core.i.b.DumpNode
import com.zendeno.core.i.b.DumpTree
import com.zendeno.core.i.b.DumpTreeBuilder
import com.zendeno.core.i.b.StackFrames
import com.zendeno.core.i.b.StackGroupNode
import com.zendeno.core.i.b.ThreadEntry
import com.zendeno.core.i.b.ThreadGroupNode
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.formatLabels
import com.zendeno.frontend.mcp.support.NoTarget
import com.zendeno.frontend.mcp.support.QueryDataType
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.snapshotUnavailableMessage
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.VmTimeConverter
import com.zendeno.frontend.mcp.support.writeNonBlankString
import com.zendeno.frontend.mcp.support.writeNumberField
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.JsonNode
import java.io.StringWriter
import java.util.SortedMap

/**
 * The thread dumps of the snapshot (`threads.dumps`): threads with identical stack traces
 * fold into one group - independent of state - while threads with different stacks stay
 * individual. A group's `representative` carries the common stack, the remaining members
 * are listed by name only, and the states of all members are counted. The catalog grants
 * one expansionId per dump.
 */
object ThreadDumpExporter {

    fun listDumps(session: Session): JsonNode =
        session.runTool(snapshotUnavailableMessage("thread dump"), Subsystem.THREAD_DUMPS, ExportKind.CATALOG, 0, "", readValue = ::renderCatalogOutput)

    /**
     * The index goes into the query key twice, once as the number and once as its string form.
     */
    fun getDump(index: Int, session: Session): JsonNode =
        session.runTool(snapshotUnavailableMessage("thread dump"), Subsystem.THREAD_DUMPS, ExportKind.DUMP, index, index.toString()) {
            provider -> renderDumpJson(index, provider)
        }

    private fun collectDumps(provider: SessionDataProvider): List<Pair<DumpHeader, DumpTree>> {
        // Every call uses the same fixed key (GROUPED_MODEL, index 0, empty string), so the
        // catalog and single-dump renderers ask for the same list; the lambda builds it from the
        // provider's thread data.
        return provider.getCachedValue(QueryDataType(Subsystem.THREAD_DUMPS, ExportKind.GROUPED_MODEL, 0, "")) { collectDumpEntries(provider) }
    }

    private fun renderCatalog(provider: SessionDataProvider): String {
        // The context start time is in milliseconds but VmTimeConverter takes microseconds, as
        // vmStartMicros in exportDump shows, so 1500 ms becomes 1_500_000.
        val timeConverter = VmTimeConverter(provider.context.startTimeMillis() * 1000)
        val writer = StringWriter()
        ZendeNoMcpServer.instance.jsonMapper.createGenerator(writer).use { json ->
            json.writeStartObject()
            json.writeArrayPropertyStart("dumps")
            for ((i, pair) in collectDumps(provider).withIndex()) {
                val (header, tree) = pair
                json.writeStartObject()
                // The dump's list position i is registered with the provider, and the returned
                // number is written as its expansionId; that position is the index renderDumpJson
                // later looks up.
                json.writeNumberProperty("expansionId", provider.register(NoTarget, i))
                writeDumpHeader(json, header, tree, timeConverter)
                json.writeEndObject()
            }
            json.writeEndArray()
            json.writeEndObject()
        }
        return writer.toString()
    }

    /** Renders a single thread dump of [source] as a JSON object, without an index. */
    fun exportDump(source: ThreadDumpContext, header: DumpHeader, vmStartMicros: Long): String {
        // The tree is built fresh from source, and the null index below keeps the "index" property
        // out of the output.
        val tree = DumpTreeBuilder.build(header, source)
        val writer = StringWriter()
        ZendeNoMcpServer.instance.jsonMapper.createGenerator(writer).use { json ->
            json.writeStartObject()
            writeDump(json, header to tree, source, null, VmTimeConverter(vmStartMicros))
            json.writeEndObject()
        }
        return writer.toString()
    }

    private fun renderDumpJson(index: Int, provider: SessionDataProvider): String {
        // A negative or too large index makes getOrNull return null, so the caller gets a
        // ToolException that states the catalog size.
        val pair = collectDumps(provider).getOrNull(index)
            ?: throw ToolException("no thread dump with index $index, the threads.dumps catalog has ${collectDumps(provider).size} - use an expansionId from that dataset")
        val writer = StringWriter()
        ZendeNoMcpServer.instance.jsonMapper.createGenerator(writer).use { json ->
            json.writeStartObject()
            val timeConverter = VmTimeConverter(provider.context.startTimeMillis() * 1000)
            writeDump(json, pair, provider.context.threadData, index, timeConverter)
            json.writeEndObject()
        }
        return writer.toString()
    }

    private fun collectDumpEntries(provider: SessionDataProvider): List<Pair<DumpHeader, DumpTree>> {
        // Null dumps give an empty list; each header is paired with a tree built against the same
        // threadData.
        return provider.context.threadData.dumps.orEmpty().map { header -> header to DumpTreeBuilder.build(header, provider.context.threadData) }
    }

    private fun writeDump(gen: JsonGenerator, pair: Pair<DumpHeader, DumpTree>, source: ThreadDumpContext, index: Int?, timeConverter: VmTimeConverter) {
        val (header, tree) = pair
        gen.writeObjectPropertyStart("dump")
        if (index != null) gen.writeNumberProperty("index", index)
        writeDumpHeader(gen, header, tree, timeConverter)
        gen.writeEndObject()
        gen.writeStringProperty("grouping", "threads with identical stack traces collapse into one group, state is not part of the grouping key, the states objects count the members")
        // The one-element array lets every recursive writeNode call decrement one shared counter,
        // and truncated adds up what each top-level subtree reports as dropped.
        val budget = intArrayOf(MAX_NODES)
        var truncated = 0
        gen.writeArrayPropertyStart("children")
        for (node in sortNodes(tree.children)) {
            truncated += writeNode(gen, node, source, budget)
        }
        gen.writeEndArray()
        // nodesTruncated only appears when the budget actually cut something.
        if (truncated > 0) gen.writeNumberProperty("nodesTruncated", truncated)
    }

    private fun writeDumpHeader(gen: JsonGenerator, header: DumpHeader, tree: DumpTree, timeConverter: VmTimeConverter) {
        writeNumberField(gen, "timeSeconds", timeConverter.toSeconds(header.timeMicros))
        writeNonBlankString(gen, "label", header.label)
        gen.writeStringProperty("type", if (tree.isVirtual) "virtual" else "platform")
        gen.writeNumberProperty("threadCount", tree.threadCount)
        gen.writeNumberProperty("groupCount", tree.groupCount)
        if (tree.skippedThreads > 0) gen.writeNumberProperty("skippedThreads", tree.skippedThreads)
        // States are counted over the full tree, so they still include threads dropped later by
        // MAX_NODES.
        writeStates(gen, tree.children)
    }

    /** Writes one tree node; returns the number of thread-member nodes dropped once the [budget][MAX_NODES] is spent. */
    private fun writeNode(gen: JsonGenerator, node: DumpNode, source: ThreadDumpContext, budget: IntArray): Int {
        if (node is ThreadGroupNode) {
            // Containers take nothing from the budget themselves, but once it is spent a whole
            // container is skipped and its leaf nodes are counted. For example, a container
            // holding one 5-thread group and two threads reports 3.
            if (budget[0] == 0) return countThreads(node)
            gen.writeStartObject()
            gen.writeStringProperty("kind", when (node.kind) {
                ThreadGroupNode.Kind.CONTAINER -> "container"
                ThreadGroupNode.Kind.THREAD_GROUP -> "threadGroup"
                ThreadGroupNode.Kind.PLATFORM_THREADS -> "platformThreads"
            })
            // The platform-thread container is written with a fixed name.
            if (node.kind == ThreadGroupNode.Kind.PLATFORM_THREADS) gen.writeStringProperty("name", "Platform threads")
            else writeNonBlankString(gen, "name", node.name)
            gen.writeNumberProperty("threadCount", node.threadCount)
            var dropped = 0
            gen.writeArrayPropertyStart("children")
            for (child in sortNodes(node.children)) {
                dropped += writeNode(gen, child, source, budget)
            }
            gen.writeEndArray()
            gen.writeEndObject()
            return dropped
        }
        if (node is StackGroupNode) {
            // A group dropped here counts as one node, whatever its member count.
            if (budget[0] == 0) return 1
            budget[0]--
            gen.writeStartObject()
            gen.writeStringProperty("kind", "group")
            gen.writeNumberProperty("count", node.count)
            writeStates(gen, node.threads)
            gen.writeObjectPropertyStart("representative")
            writeThread(gen, node.representative, source)
            gen.writeEndObject()
            // The first entry of threads is left out of the names list. For example, 60 threads
            // give 59 names, of which 50 are written and namesTruncated is 9.
            val names = node.threads.drop(1)
            gen.writeArrayPropertyStart("names")
            for (t in names.take(MAX_GROUP_NAMES)) {
                gen.writeString(threadName(t, source))
            }
            gen.writeEndArray()
            if (names.size > MAX_GROUP_NAMES) {
                gen.writeNumberProperty("namesTruncated", names.size - MAX_GROUP_NAMES)
            }
            gen.writeEndObject()
            return 0
        }
        if (node is ThreadEntry) {
            if (budget[0] == 0) return 1
            budget[0]--
            gen.writeStartObject()
            gen.writeStringProperty("kind", "thread")
            writeThread(gen, node, source)
            gen.writeEndObject()
            return 0
        }
        // Reached only by a DumpNode that is none of the three handled types.
        throw NoWhenBranchMatchedException()
    }

    private fun countThreads(node: DumpNode): Int {
        // Stack groups and single threads each count as one and containers recurse, so an empty
        // container gives 0.
        if (node is ThreadGroupNode) return node.children.sumOf(::countThreads)
        return 1
    }

    private fun writeThread(gen: JsonGenerator, thread: ThreadEntry, source: ThreadDumpContext) {
        writeNonBlankString(gen, "name", threadName(thread, source))
        gen.writeNumberProperty("threadId", thread.threadId)
        gen.writeStringProperty("state", threadState(thread))
        // The virtual flag is written only for entries without a record that are virtual.
        if (!thread.hasRecord && thread.isVirtual) gen.writeBooleanProperty("virtual", true)
        // At most MAX_STACK_FRAMES frames are kept, and the "stack" array is left out when no
        // frames remain.
        val frames = stackTrace(thread, source).take(MAX_STACK_FRAMES)
        if (frames.isNotEmpty()) {
            gen.writeArrayPropertyStart("stack")
            for (s in frames) gen.writeString(s)
            gen.writeEndArray()
        }
    }

    private fun threadName(thread: ThreadEntry, source: ThreadDumpContext): String {
        // An entry without a record carries its own name. One with a record is looked up by
        // threadId, and a missing descriptor yields an empty string.
        if (!thread.hasRecord) return thread.name!!
        val threadRef = source.getThreadDesc(thread.threadId)
        return threadRef?.threadName.orEmpty()
    }

    private fun threadState(thread: ThreadEntry): String {
        // The state enum name is lowercased, so RUNNABLE is written as "runnable".
        return if (thread.hasRecord) thread.record!!.state.name.lowercase() else thread.state!!.name.lowercase()
    }

    private fun stackTrace(thread: ThreadEntry, source: ThreadDumpContext): List<String> {
        // Recorded threads resolve frame ids through formatLabels; other entries parse their own
        // stackTrace with StackFrames.of, and a null trace gives an empty list.
        return if (thread.hasRecord) formatLabels(source, thread.record!!.frameIds)
               else thread.stackTrace?.let(StackFrames::of).orEmpty()
    }

    private fun writeStates(gen: JsonGenerator, nodes: List<DumpNode>) {
        // A sorted map makes the state keys come out in alphabetical order.
        val states = sortedMapOf<String, Int>()
        countStates(states, nodes)
        gen.writeObjectPropertyStart("states")
        for ((state, n) in states) {
            gen.writeNumberProperty(state, n)
        }
        gen.writeEndObject()
    }

    /**
     * Each member thread adds 1 under its state. For example, a group whose members are runnable,
     * runnable and blocked adds runnable 2 and blocked 1.
     */
    private fun countStates(states: SortedMap<String, Int>, nodes: List<DumpNode>) {
        for (node in nodes) {
            when (node) {
                is ThreadGroupNode -> countStates(states, node.children)
                is StackGroupNode -> for (t in node.threads) states.merge(threadState(t), 1, Int::plus)
                is ThreadEntry -> states.merge(threadState(node), 1, Int::plus)
            }
        }
    }

    /** Container nodes first, then by name, then by thread count descending. */
    private fun sortNodes(nodes: List<DumpNode>): List<DumpNode> {
        // false sorts before true, so ThreadGroupNode entries come first.
        val kindCmp = compareBy<DumpNode>({ it !is ThreadGroupNode })
        // Non-container nodes all get the empty name, so this step never orders them against each
        // other.
        val nameCmp = compareBy<DumpNode>({ ((it as? ThreadGroupNode)?.name ?: "").lowercase() })
        // Negating the counts makes the order descending. A single thread's -1 ties with a group
        // of count 1, and sortedWith is stable, so tied nodes keep their tree order.
        val countCmp = compareBy<DumpNode>({ if (it is ThreadGroupNode) -it.threadCount else if (it is StackGroupNode) -it.count else -1 })
        return nodes.sortedWith(kindCmp.then(nameCmp).then(countCmp))
    }

    /**
     * A named function, so listDumps can pass it as the readValue reference.
     */
    private fun renderCatalogOutput(provider: SessionDataProvider): String = renderCatalog(provider)

    /**
     * Limits the group and thread nodes written per dump; container nodes do not count toward it.
     */
    const val MAX_NODES = 1000

    /**
     * Limits how many member names a stack group lists beyond its first thread.
     */
    const val MAX_GROUP_NAMES = 50

    /**
     * Limits the frames written per stack, for representatives and single threads alike.
     */
    const val MAX_STACK_FRAMES = 50
}
