/*
 * Starts two MCP server processes and queries allocation and complexity datasets through them. One
 * server loads the workload JFR recording, and the other loads a .jps built from JSON plus the
 * workload heap dump. load() first walks the heap dump to collect the object ids of
 * Workload.KEPT_ARRAYS and of every node in KEPT_MAP's bucket chains, and it has to do this before
 * snapshotJson() runs, because that JSON embeds those ids as allocation sites. The tests compare
 * the server's counts, callers and curve fits with those ids and with the generated complexity
 * points, and two tests make their own recordings to check how bytes allocated before recording
 * are counted.
 */
package com.zendeno.frontend.mcp

import jdk.jfr.Configuration
import jdk.jfr.Recording
import jdk.jfr.consumer.RecordingFile
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.netbeans.lib.profiler.heap.HeapFactory
import org.netbeans.lib.profiler.heap.Instance
import org.netbeans.lib.profiler.heap.ObjectArrayInstance
import tools.jackson.databind.JsonNode
import java.io.File
import kotlin.math.abs

/**
 * Recorded allocations of a .jfr (allocation.*), allocation sites of live objects in a .jps with a
 * heap dump (heap.allocation*), and complexity data with curve fits (complexity.methods).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AllocationComplexityTest {
    /**
     * Server on the workload JFR recording; serves allocation.hotspots and allocation.callTree.
     */
    private lateinit var jfr: McpServerProcess
    private lateinit var jps: McpServerProcess

    /** Object ids of the heap dump: Workload.KEPT_ARRAYS' byte[]s and Workload.KEPT_MAP's HashMap nodes. */
    private val keptArrays = ArrayList<Long>()
    /**
     * Filled by following each bucket's next chain, so entries that share a bucket are all
     * included.
     */
    private val mapNodes = ArrayList<Long>()
    /**
     * Each new ByteArray is stored here, so every allocation has a visible effect, and the
     * previous array becomes garbage at once.
     */
    @Volatile private var sink: Any? = null

    @BeforeAll
    fun load() {
        // Parses the dump with the NetBeans profiler heap library, separately from the server, to
        // get the ids the server's answers are checked against.
        val heap = HeapFactory.createHeap(Fixtures.workloadHprof)
        val workload = heap.getJavaClassByName("Workload")
        // KEPT_ARRAYS is read as an ArrayList through its elementData backing array; spare
        // capacity slots are null and are dropped.
        val arrays = (workload.getValueOfStaticField("KEPT_ARRAYS") as Instance).getValueOfField("elementData") as ObjectArrayInstance
        arrays.values.filterNotNull().forEach { keptArrays += (it as Instance).instanceId }
        val table = (workload.getValueOfStaticField("KEPT_MAP") as Instance).getValueOfField("table") as ObjectArrayInstance
        // table has one chain head per bucket, null for an empty bucket; the inner loop follows
        // next until the chain ends.
        for (bucket in table.values) {
            var node = bucket as Instance?
            while (node != null) {
                mapNodes += node.instanceId
                node = node.getValueOfField("next") as Instance?
            }
        }
        // The servers start only after both id lists are filled, because snapshotJson() reads
        // them.
        jfr = start(Fixtures.workloadJfr.path)
        jps = start(Fixtures.jps("allocation-sites", snapshotJson(), heapDump = Fixtures.workloadHprof).path)
    }

    /**
     * The server has to report data_ready before any query; otherwise the assertion fails the
     * setup.
     */
    private fun start(file: String) = McpServerProcess().apply {
        initialize()
        callToolJson("load_snapshot", mapOf("filePath" to file))
        assertEquals("data_ready", awaitReady()["status"].asString())
    }

    /** The arrays were allocated on two lines of main, the map nodes by HashMap.put; one method's time grows as n², another's linearly. */
    private fun snapshotJson(): String {
        // A quoted JSON string, reused as the outermost frame of the HashMap stack.
        val main = "\"Workload.main([Ljava/lang/String;)V\""
        // Frames run innermost first: newNode allocated the node, called from putVal, then put,
        // then main.
        val put = "\"java.util.HashMap.newNode(ILjava/lang/Object;Ljava/lang/Object;Ljava/util/HashMap\$Node;)Ljava/util/HashMap\$Node;\", " +
            "\"java.util.HashMap.putVal(ILjava/lang/Object;Ljava/lang/Object;ZZ)Ljava/lang/Object;\", " +
            "\"java.util.HashMap.put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;\", $main"
        // Builds 20 points [input, total time, calls] for inputs 100 to 2000, with total =
        // round((perCall(n) + noise) * count) and noise from -2 to 2; e.g. i=1 gives n=100, count
        // 6, noise 0 and, for the quadratic, 0.002*10000+30 = 50 per call, so [100, 300, 6].
        fun points(perCall: (Long) -> Double) = (1..20).joinToString(",") { i ->
            val n = i * 100L
            val count = 5 + i % 3
            "[$n, ${Math.round((perCall(n) + (i * 7 % 5 - 2)) * count)}, $count]"
        }
        return """{"allocationSites": [
            {"stack": ["Workload.main([Ljava/lang/String;)V:33"], "objects": ${keptArrays.take(500)}},
            {"stack": ["Workload.main([Ljava/lang/String;)V:34"], "objects": ${keptArrays.drop(500)}},
            {"stack": [$put], "objects": $mapNodes}],
          "complexity": [
            {"method": "com.example.Sorter.bubbleSort([I)V", "bucketSize": 100, "points": [${points { 0.002 * it * it + 30 }}]},
            {"method": "com.example.Sorter.scan(Ljava/util/List;)I", "bucketSize": 100, "points": [${points { 4.0 * it + 100 }}]}]}"""
    }

    /**
     * Returns only the result member of the query response.
     */
    private fun McpServerProcess.result(dataset: String, expression: String, args: Map<String, Any?> = emptyMap()): JsonNode =
        query(dataset, expression, args)["result"]

    @AfterAll
    fun stop() {
        // The isInitialized guards let stop() run even when load() failed partway.
        if (::jfr.isInitialized) jfr.close()
        if (::jps.isInitialized) jps.close()
    }

    @Test
    fun `allocation hotspots name the allocating method, expand to its callers and list its classes`() {
        // In the recording Workload.allocate is the top hotspot; its id feeds expand() and
        // allocatedClasses().
        val top = jfr.result("allocation.hotspots", ".hotspots[0]")
        assertEquals("Workload.allocate", top["method"].asString(), top.toString())
        // Requires at least 1024 bytes per counted allocation on average, and at least one
        // allocation.
        assertTrue(top["bytes"].asLong() >= 1024 * top["count"].asLong() && top["count"].asLong() > 0, top.toString())
        val id = top["id"].asLong()
        val callers = jfr.result("allocation.hotspots", "expand($id)")
        assertEquals("Workload.main", callers["callers"][0]["method"].asString(), callers.toString())
        val classes = jfr.result("allocation.hotspots", "allocatedClasses($id)")
        assertEquals("Workload.allocate", classes["allocatedAt"].asString())
        assertEquals(listOf("byte[]"), classes["classes"].values().map { it["class"].asString() }, classes.toString())
        // The single byte[] row carries all of the method's bytes.
        assertEquals(top["bytes"].asLong(), classes["classes"][0]["bytes"].asLong())

        // Aggregating by class merges Workload's methods, so the class row holds at least
        // allocate's bytes.
        val byClass = jfr.result("allocation.hotspots", ".hotspots[0]", mapOf("aggregation" to "class"))
        assertEquals("Workload", byClass["class"].asString(), byClass.toString())
        assertTrue(byClass["bytes"].asLong() >= top["bytes"].asLong())
        val byPackage = jfr.result("allocation.hotspots", ".hotspots[0]", mapOf("aggregation" to "package"))
        // Workload has no package, which the server names <default package>.
        assertEquals("<default package>", byPackage["package"].asString(), byPackage.toString())
        val packageClasses = jfr.result("allocation.hotspots", "allocatedClasses(${byPackage["id"].asLong()}).classes[0].class", mapOf("aggregation" to "package"))
        assertEquals("byte[]", packageClasses.asString())
    }

    @Test
    fun `allocation call tree leads from the entry point through main to the allocating method`() {
        val bytes = jfr.result("allocation.hotspots", ".hotspots[0].bytes").asLong()
        // A jq path from the main node into its callers entry named Workload.allocate; the ?
        // operators keep nodes without those fields from raising errors.
        val path = "select(.method? == \"Workload.main\") | .callers[]? | select(.method? == \"Workload.allocate\")"
        // Exactly one match is expected, carrying the same bytes as the top hotspot.
        assertEquals(listOf(bytes), findInTree(bytes, "method", path).map { it["bytes"].asLong() })
        // With aggregation, main and allocate merge into one node named by their class or package.
        assertTrue(findInTree(bytes, "class", "select(.class? == \"Workload\")").any { it["bytes"].asLong() >= bytes })
        assertTrue(findInTree(bytes, "package", "select(.package? == \"<default package>\")").any { it["bytes"].asLong() >= bytes })
    }

    /** The nodes [select] picks in the expansions of the call tree roots that hold at least [bytes]. */
    private fun findInTree(bytes: Long, aggregation: String, select: String): List<JsonNode> {
        val args = mapOf("aggregation" to aggregation)
        // Every node on the path to a node carries at least its bytes.
        val roots = jfr.result("allocation.callTree", "[.callTree[] | select(.bytes >= $bytes) | .id]", args).values().map { it.asLong() }
        // .. | objects visits every nested object of the expanded subtree before select filters
        // them.
        return roots.flatMap { jfr.result("allocation.callTree", "[expand($it) | .. | objects | $select]", args).values() }
    }

    @Test
    fun `heap allocation hotspots and call tree list the live objects by allocation site`() {
        val hotspots = jps.result("heap.allocationHotspots", ".hotspots")
        // The .jps hotspots come from the allocationSites JSON, so their counts must equal the id
        // lists gathered in load().
        val main = hotspots.first { it["method"].asString() == "Workload.main" }
        assertEquals(keptArrays.size.toLong(), main["count"].asLong(), hotspots.toString())
        val newNode = hotspots.first { it["method"].asString() == "java.util.HashMap.newNode" }
        assertEquals(mapNodes.size.toLong(), newNode["count"].asLong())
        // Heap objects that no site lists are grouped under unrecorded objects.
        assertTrue(hotspots.any { it["method"].asString() == "unrecorded objects" })

        val callers = jps.result("heap.allocationHotspots", "[expand(${newNode["id"].asLong()}) | .. | objects | .method? | select(. != null)]")
        // Expanding newNode walks down its stack in the order the JSON gave the frames.
        assertEquals(listOf("java.util.HashMap.newNode", "java.util.HashMap.putVal", "java.util.HashMap.put", "Workload.main"), callers.values().map { it.asString() })
        val objects = jps.result("heap.allocationHotspots", "objectsAllocatedAt(${newNode["id"].asLong()})")
        assertEquals(mapNodes.size.toLong(), objects["instancesTotal"].asLong(), objects.toString())
        assertEquals(setOf("java.util.HashMap\$Node"), objects["instances"].values().map { it["class"].asString() }.toSet())
        val arrays = jps.result("heap.allocationHotspots", "allocatedClasses(${main["id"].asLong()}).classes | map(.class)")
        assertEquals(listOf("byte[]"), arrays.values().map { it.asString() })

        // The call tree's main node holds both sites; objectsAllocatedAt takes its whole subtree.
        val root = jps.result("heap.allocationCallTree", ".callTree[] | select(.method == \"Workload.main\")")
        // main is the outermost frame of all three sites, so its root node counts both the arrays
        // and the map nodes.
        assertEquals((keptArrays.size + mapNodes.size).toLong(), root["count"].asLong(), root.toString())
        assertEquals("java.util.HashMap.put", root["callers"][0]["method"].asString())
        val subtree = jps.result("heap.allocationCallTree", "objectsAllocatedAt(${root["id"].asLong()}) | {instancesTotal, n: (.instances | length)}")
        assertEquals((keptArrays.size + mapNodes.size).toLong(), subtree["instancesTotal"].asLong())
        // The listed instances stop at 40, while instancesTotal counts the whole subtree.
        assertEquals(40, subtree["n"].asInt())

        // A class scope keeps only that class's objects.
        val scoped = jps.result("heap.allocationHotspots", ".hotspots | map(.method)", mapOf("class" to "byte[]"))
        // With class byte[], only the array sites keep rows.
        assertTrue("Workload.main" in scoped.values().map { it.asString() } && "java.util.HashMap.newNode" !in scoped.values().map { it.asString() }, scoped.toString())
    }

    @Test
    fun `a recording started in a running thread counts only what the thread allocated while recording`() {
        // Records this test JVM itself, not the workload.
        val file = File(Fixtures.dir, "started-late.jfr")
        allocate(200)
        // profile is one of the JDK's built-in JFR settings; use closes the recording afterwards.
        Recording(Configuration.getConfiguration("profile")).use { recording ->
            recording.start()
            allocate(50)
            recording.stop()
            recording.dump(file.toPath())
        }
        // The thread's first sample in the recording weighs all it had allocated, the 200 MB before too.
        val bytes = start(file.path).use { it.result("allocation.hotspots", ".totalBytes").asLong() }
        // allocate(50) makes 1,000 arrays of 50,000 bytes, 50,000,000 bytes in all; the range
        // admits that with sampling error but rejects a total that includes the earlier
        // 200,000,000.
        assertTrue(bytes in 25_000_000..60_000_000, "$bytes")
    }

    @Test
    fun `a recording started with the JVM leaves out what main allocated before it began`() {
        val events = RecordingFile.readAllEvents(Fixtures.workloadJfr.toPath())
        // Sum of the weights of all allocation samples in the recording.
        val sampled = events.filter { it.eventType.name == "jdk.ObjectAllocationSample" }.sumOf { it.getLong("weight") }
        // main's statistics at the recording start: what the JVM start-up (JFR's own too) had allocated in main.
        val before = events.filter { it.eventType.name == "jdk.ThreadAllocationStatistics" && it.getThread("thread").javaName == "main" }
            .minOf { it.getLong("allocated") }
        val total = jfr.result("allocation.hotspots", ".totalBytes").asLong()
        // The server's total may not exceed the sampled bytes minus main's earlier bytes, with
        // 1,000,000 bytes of slack; before has to exceed 1,000,000 for the check to mean anything.
        assertTrue(before > 1_000_000 && total <= sampled - before + 1_000_000, "$total of $sampled sampled, $before before")
    }

    /**
     * Allocates megabytes million bytes: megabytes*20 arrays of 50,000 bytes, each stored to sink.
     */
    private fun allocate(megabytes: Int) = repeat(megabytes * 20) { sink = ByteArray(50_000) }

    @Test
    fun `complexity methods give the points and the best fit of each method`() {
        val methods = jps.result("complexity.methods", ".methods")
        // The server reports descriptors as Java type names, so ([I)V appears as (int[]).
        val quadratic = methods.first { it["method"].asString() == "com.example.Sorter.bubbleSort(int[])" }
        assertEquals(100, quadratic["bucketSize"].asInt())
        assertEquals((1..20).map { it * 100L }, quadratic["points"].values().map { it["input"].asLong() })
        assertEquals("quadratic", quadratic["bestFit"].asString(), quadratic["fits"].toString())
        val fit = quadratic["fits"].first { it["type"].asString() == "quadratic" }.get("parameters").values().map { it.asDouble() }
        // The parameters come constant first, then the n² coefficient; they must match the
        // generating 30 and 0.002 within the added noise.
        assertTrue(abs(fit[0] - 30) < 3 && abs(fit[1] - 0.002) < 0.0001, fit.toString())
        val linear = methods.first { it["method"].asString() == "com.example.Sorter.scan(java.util.List)" }
        assertEquals("linear", linear["bestFit"].asString(), linear["fits"].toString())
    }

    @Test
    fun `datasets without their data give the not recorded errors`() {
        val complexity = jfr.callTool("query", mapOf("dataset" to "complexity.methods", "expression" to "."))
        // A JFR session has no complexity data, and this .jps has no recording, so both queries
        // return ERROR text.
        assertTrue(complexity.startsWith("ERROR: complexity data: record with"), complexity)
        val allocation = jps.callTool("query", mapOf("dataset" to "allocation.hotspots", "expression" to "."))
        assertTrue(allocation.startsWith("ERROR: no allocation data in this session"), allocation)
        val id = jfr.result("allocation.hotspots", ".hotspots[0].id").asLong()
        val objects = jfr.callTool("query", mapOf("dataset" to "allocation.hotspots", "expression" to "objectsAllocatedAt($id)"))
        // objectsAllocatedAt accepts only heap allocation ids, so a JFR hotspot id is refused with
        // this hint.
        assertTrue(objects.contains("takes an id from heap.allocationHotspots or heap.allocationCallTree rows"), objects)
    }
}
