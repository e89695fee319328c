package com.zendeno.frontend.mcp.support

import com.zendeno.core.monitor.MonitorEvent
import tools.jackson.core.JsonGenerator

/**
 * Cycle detection over a thread/monitor wait relation: an edge from each blocked thread to the monitor it
 * waits on and from that monitor to the thread that owns it. In that relation a deadlock is a cycle.
 *
 * Only strongly connected components with more than one node can contain a cycle, so the search is restricted
 * to them; inside, cycles are enumerated by backtracking. The search is bounded by a global step budget and a
 * cycle count; [CycleResult.truncated] signals to the caller that a bound was hit.
 */
object DeadlockCycleFinder {

    /**
     * Builds the wait graph from monitor events, with node keys "t<thread id>" and "m<monitor id>".
     * Edges lead from a waiting thread to its monitor and from a monitor to its owning thread.
     */
    fun buildWaitGraph(events: List<MonitorEvent>): Map<String, Set<String>> {
        val graph = HashMap<String, MutableSet<String>>()
        for (event in events) {
            // Events with monitor id 0 add no node or edge to the graph.
            if (event.monitorId == 0)
                continue
            graph.getOrPut("t${event.threadId}") { LinkedHashSet() }.add("m${event.monitorId}")
            // An owner id of 0 adds no owner edge, so that monitor has no outgoing edge and cannot
            // be on a cycle.
            if (event.ownerId != 0L)
                graph.getOrPut("m${event.monitorId}") { LinkedHashSet() }.add("t${event.ownerId}")
        }
        return graph
    }

    /**
     * Result of [findCycles]. [truncated] indicates that the step budget or the cycle limit was hit; the
     * reported [CycleResult.cycles] may then be incomplete, and the report contains `cyclesTruncated=true`.
     */
    class CycleResult(val cycles: List<List<String>>, val truncated: Boolean)

    /**
     * Returns up to [MAX_CYCLES] elementary cycles of at least four nodes, each written as the ordered node
     * path from the node where it was found.
     *
     * The enumeration is bounded: paths are limited to [MAX_PATH_LENGTH] nodes; across the whole call, total
     * enumeration steps are capped at [MAX_STEPS]. If the step cap or the cycle limit fires,
     * [CycleResult.truncated] is true and [CycleResult.cycles] holds the cycles found so far.
     */
    fun findCycles(graph: Map<String, Set<String>>): CycleResult {
        /**
         * Edges always alternate between thread and monitor, so there are no self-loops and a
         * one-node component holds no cycle.
         */
        val components = findComponents(graph).filter { it.size > 1 }
        val vertices = HashSet<String>()
        for (component in components)
            vertices.addAll(component)
        if (vertices.isEmpty())
            return CycleResult(emptyList(), false)

        // Restrict outgoing adjacency to the SCC vertices so the search stays inside each SCC.
        val adjacency = HashMap<String, Set<String>>()
        for ((node, out) in graph) {
            if (node in vertices)
                // LinkedHashSet keeps the successor order of the graph, so the order of
                // exploration, and therefore which cycles survive the caps, follows the event
                // order.
                adjacency[node] = out.filterTo(LinkedHashSet()) { it in vertices }
        }

        val seen = HashSet<String>()
        val cycles = ArrayList<List<String>>()
        var steps = 0
        var truncated = false

        /** Extends [path] from [current] by backtracking and records each way back to [start] as a cycle. */
        fun dfs(start: String, path: MutableList<String>, onPath: MutableSet<String>, current: String) {
            if (truncated)
                return
            for (next in adjacency[current].orEmpty()) {
                steps++
                if (steps > MAX_STEPS || cycles.size >= MAX_CYCLES) {
                    truncated = true
                    return
                }
                if (next == start) {
                    // The shortest deadlock consists of two threads and two monitors.
                    if (path.size >= 4) {
                        // Each cycle is reached once from every one of its nodes used as start;
                        // the rotation key keeps only the first of these.
                        if (seen.add(cycleKey(path)))
                            cycles.add(path.toList())
                    }
                    continue
                }
                if (next == start || next in onPath)
                    continue // would revisit a node other than start -> not an elementary cycle from start
                // Cycles longer than MAX_PATH_LENGTH nodes are not reported, and this cap does not
                // set truncated.
                if (path.size >= MAX_PATH_LENGTH)
                    continue
                onPath.add(next)
                path.add(next)
                dfs(start, path, onPath, next)
                // Restores path and onPath so the next sibling edge starts from the same state.
                path.removeAt(path.size - 1)
                onPath.remove(next)
            }
        }

        /**
         * Sorting the start nodes fixes the search order independently of HashMap iteration.
         */
        for (start in adjacency.keys.sorted()) {
            dfs(start, mutableListOf(start), hashSetOf(start), start)
            if (truncated)
                break
        }
        return CycleResult(cycles, truncated)
    }

    /**
     * Cap on recorded distinct cycles; reaching it ends the search with truncated set.
     */
    private const val MAX_CYCLES = 50

    /** Path-length cap per cycle; caps DFS depth so a pathological graph can't descend forever. */
    private const val MAX_PATH_LENGTH = 10

    /** Total DFS-step cap across all start nodes -- a hard ceiling on total work in the degenerate case. */
    private const val MAX_STEPS = 250_000

    /**
     * Strongly connected components of [graph], computed iteratively: a depth-first pass records the finishing
     * order, then the components are collected over the reversed edges in reverse finishing order.
     */
    private fun findComponents(graph: Map<String, Set<String>>): List<Set<String>> {
        val visited = HashSet<String>()
        val finishOrder = ArrayDeque<String>()
        // Nodes that appear only as targets are reached through traversal and end up as
        // single-node components.
        for (root in graph.keys) {
            if (!visited.add(root))
                continue
            // An explicit stack of successor iterators replaces recursion, so deep wait chains do
            // not exhaust the call stack.
            val stack = ArrayDeque<Pair<String, Iterator<String>>>()
            stack.addLast(root to graph[root].orEmpty().iterator())
            while (stack.isNotEmpty()) {
                val (node, successors) = stack.last()
                if (successors.hasNext()) {
                    val next = successors.next()
                    if (visited.add(next))
                        stack.addLast(next to graph[next].orEmpty().iterator())
                    continue
                }
                stack.removeLast()
                // A node finishes only after all its successors are exhausted.
                finishOrder.addLast(node)
            }
        }

        val reversed = HashMap<String, MutableSet<String>>()
        for ((node, out) in graph) {
            for (target in out)
                reversed.getOrPut(target) { LinkedHashSet() }.add(node)
        }

        val components: MutableList<Set<String>> = ArrayList()
        visited.clear()
        // Taking roots from the latest finishing node first over reversed edges collects exactly
        // one component per root.
        for (root in finishOrder.reversed()) {
            if (!visited.add(root))
                continue
            val component = LinkedHashSet<String>()
            val stack = ArrayDeque<String>()
            stack.addLast(root)
            while (stack.isNotEmpty()) {
                val node = stack.removeLast()
                component.add(node)
                for (source in reversed[node].orEmpty()) {
                    if (visited.add(source))
                        stack.addLast(source)
                }
            }
            components.add(component)
        }
        return components
    }

    /** Canonical, starting-place-independent identity of a cycle: the node sequence rotated to start at its min node. */
    private fun cycleKey(path: List<String>): String {
        // Example: [t1, m2, t3, m4] and [m2, t3, m4, t1] both rotate to start at "m2" (the
        // smallest string), giving "m2>t3>m4>t1".
        val minIndex = path.indices.minBy { path[it] }
        return path.indices.joinToString(">") { path[(minIndex + it) % path.size] }
    }

    /**
     * Groups cycles that involve the same set of threads and returns the shortest variant of each group
     * together with the number of variants in it.
     */
    fun groupByThreads(cycles: List<List<String>>): List<Pair<List<String>, Int>> {
        val groups = LinkedHashMap<List<String>, MutableList<List<String>>>()
        for (cycle in cycles) {
            // Cycles with the same threads but different monitors or order share one key.
            val key = cycle.filter { it.startsWith("t") }.sorted()
            groups.getOrPut(key) { mutableListOf() }.add(cycle)
        }
        // On equal sizes, minBy keeps the earliest variant found.
        return groups.values.map { variants -> variants.minBy { it.size } to variants.size }
    }

    /**
     * Writes the [fieldName] array of detected deadlock cycles onto [json] (a JsonGenerator positioned
     * inside an object), preceded by `cyclesTruncated` if the search was truncated.
     */
    fun writeCycles(
        json: JsonGenerator,
        fieldName: String,
        result: CycleResult,
        monitorWriter: MonitorEventWriter,
        monitorNames: Map<Int, String>,
    ) {
        val grouped = groupByThreads(result.cycles)
        if (result.truncated)
            // Written only when true, before the array.
            json.writeBooleanProperty("cyclesTruncated", true)
        json.writeArrayPropertyStart(fieldName)
        for ((cycle, variantCount) in grouped) {
            json.writeStartObject()
            json.writeArrayPropertyStart("path")
            for (i in cycle.indices) {
                val from = cycle[i]
                // The modulo wraps the last node back to the first, closing the cycle.
                val to = cycle[(i + 1) % cycle.size]
                json.writeString(
                    if (from.startsWith("t")) "${describeNode(monitorWriter, monitorNames, from)} waits on ${describeNode(monitorWriter, monitorNames, to)}"
                    else "${describeNode(monitorWriter, monitorNames, from)} owned by ${describeNode(monitorWriter, monitorNames, to)}"
                )
            }
            json.writeEndArray()
            if (variantCount > 1)
                json.writeNumberProperty("variantCount", variantCount)
            json.writeArrayPropertyStart("threads")
            for (t in cycle.filter { it.startsWith("t") }) {
                // Thread ids are Long and monitor ids Int, matching the key types used in
                // buildWaitGraph and monitorNames.
                val threadId = t.removePrefix("t").toLong()
                json.writeStartObject()
                json.writeNumberProperty("id", threadId)
                json.writeStringField("name", monitorWriter.threadName(threadId))
                json.writeEndObject()
            }
            json.writeEndArray()
            json.writeArrayPropertyStart("monitors")
            for (m in cycle.filter { it.startsWith("m") }) {
                val monitorId = m.removePrefix("m").toInt()
                json.writeStartObject()
                json.writeNumberProperty("id", monitorId)
                json.writeNonBlankString("class", monitorNames[monitorId])
                json.writeEndObject()
            }
            json.writeEndArray()
            json.writeEndObject()
        }
        json.writeEndArray()
    }

    private fun describeNode(monitorWriter: MonitorEventWriter, monitorNames: Map<Int, String>, node: String): String =
        if (node.startsWith("t")) monitorWriter.threadLabel(node.removePrefix("t").toLong())
        else "${monitorNames[node.removePrefix("m").toInt()]} [m${node.removePrefix("m")}]"
}
