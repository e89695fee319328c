/*
 * Checks the recorded-data datasets of the query tool against three server processes. One is
 * loaded with the workload JFR recording, one with a .jps file built from the JPS_JSON text, and
 * one with a recording made on demand by running LOCK_ORDER_SOURCE under the flight recorder. The
 * first two are loaded in load before any test; the third exists only once a test reads lockOrder,
 * and lockOrderServer tracks it so that stop closes just what was started. A repeated identical
 * query gets a note instead of a result, so stats used by several tests are fetched once through
 * lazy properties, and every other query differs in expression or args.
 */
package com.zendeno.frontend.mcp

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import tools.jackson.databind.JsonNode
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Monitors, thread dumps, telemetries, GC and MBean snapshots: the monitor datasets, threads.dumps,
 * telemetry.list/series and gc.collections on the JFR recording of Workload.java (two threads
 * contending for one lock, periodic thread dumps, GC activity), monitor.graph's lock-order inversion
 * on a second small recording, and monitor.current, mbean.snapshots and a saved thread dump on a .jps.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RecordedDataTest {
    private lateinit var jfr: McpServerProcess
    /**
     * The status returned when the recording finished loading; its snapshotInfo carries the
     * recording duration and the gcInfo that the history and GC tests read.
     */
    private lateinit var jfrStatus: JsonNode
    private lateinit var jps: McpServerProcess
    /**
     * Set only inside the lockOrder initializer. stop closes through this field because reading
     * lockOrder there would run the whole recording just to close it.
     */
    private var lockOrderServer: McpServerProcess? = null

    @BeforeAll
    fun load() {
        jfr = McpServerProcess().apply { initialize() }
        jfrStatus = jfr.loadFile(Fixtures.workloadJfr)
        jps = McpServerProcess().apply { initialize() }
        // The JSON holds only a monitor dump, MBean snapshots and one thread dump, which the
        // missing-data test relies on for its monitor, telemetry and GC errors.
        jps.loadFile(Fixtures.jps("recorded-data", JPS_JSON))
    }

    @AfterAll
    fun stop() {
        // The guards let stop run after load failed partway, closing only the servers that were
        // created.
        if (::jfr.isInitialized) jfr.close()
        if (::jps.isInitialized) jps.close()
        lockOrderServer?.close()
    }

    private fun McpServerProcess.loadFile(file: File): JsonNode {
        // The load_snapshot answer is ignored; awaitReady supplies the final status, which is
        // asserted to be data_ready and returned for snapshotInfo checks.
        callToolJson("load_snapshot", mapOf("filePath" to file.path))
        return awaitReady().also { assertEquals("data_ready", it["status"].asString(), it.toString()) }
    }

    /** A server with a recording of [LOCK_ORDER_SOURCE]: two threads take two locks in opposite order, one after the other. */
    private val lockOrder: McpServerProcess by lazy {
        val source = File(Fixtures.dir, "LockOrder.java").apply { writeText(LOCK_ORDER_SOURCE) }
        val recording = File(Fixtures.dir, "lock-order.jfr")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The java launcher runs the single source file directly. The recording uses the profile
        // settings but has thread dump events turned off, so this recording later serves as the
        // file without thread dumps.
        val process = ProcessBuilder(java, "-XX:StartFlightRecording:filename=$recording,settings=profile,jdk.ThreadDump#enabled=false", source.path)
            .redirectErrorStream(true).redirectOutput(File(Fixtures.dir, "lock-order.log")).start()
        // Allows up to 120 seconds for the run. exitValue is read only after waitFor succeeded,
        // since && short-circuits. A timeout or a nonzero exit fails with the captured launcher
        // output as the message.
        check(process.waitFor(120, TimeUnit.SECONDS) && process.exitValue() == 0) { File(Fixtures.dir, "lock-order.log").readText() }
        // Storing the server in lockOrderServer before it is returned lets stop close it.
        McpServerProcess().apply { initialize(); loadFile(recording); lockOrderServer = this }
    }

    /**
     * Returns the raw tool text after asserting that it is an error, so callers only check which
     * words the message carries. args default to none and the expression to the identity.
     */
    private fun McpServerProcess.error(dataset: String, args: Map<String, Any?> = emptyMap(), expression: String = "."): String =
        callTool("query", mapOf("dataset" to dataset, "expression" to expression, "args" to args))
            .also { assertTrue(it.startsWith("ERROR: "), it) }

    /**
     * The elements of an array node, or the values of an object node, as a list.
     */
    private fun JsonNode.rows(): List<JsonNode> = values().toList()

    // The server answers a query repeated unchanged with a note instead of the result, so the
    // stats each test needs are fetched once.
    private val statsByMonitor: JsonNode by lazy { jfr.query("monitor.stats", ".")["result"] }
    /**
     * Grouped by thread, the rows give each thread's name, id and block count; threadId searches
     * these rows.
     */
    private val statsByThread: List<JsonNode> by lazy { jfr.query("monitor.stats", ".stats", mapOf("groupBy" to "threads"))["result"].rows() }

    /** The monitor id of Workload.LOCK: the monitor both contenders block on. */
    private val lockId: Int by lazy { statsByMonitor["stats"].rows().first { it["name"].asString() == "java.lang.Object" }["monitorId"].asInt() }

    /**
     * first throws if no row has the name, which fails the test that asked.
     */
    private fun threadId(name: String): Long = statsByThread.first { it["name"].asString() == name }["threadId"].asLong()

    @Test
    fun `monitor stats name the contended lock and both contending threads`() {
        val byMonitor = statsByMonitor
        assertEquals("monitors", byMonitor["groupBy"].asString())
        val lock = byMonitor["stats"].rows().first { it["monitorId"].asInt() == lockId }
        // The lock is the most contended monitor: ranked first.
        assertEquals(lock, byMonitor["stats"][0], byMonitor.toString())
        // Requires at least two blocks, since both contenders block on this lock, and a positive
        // total block time.
        assertTrue(lock["blockCount"].asLong() >= 2 && lock["blockDurationMicros"].asLong() > 0, lock.toString())

        val byThread = statsByThread.associateBy { it["name"].asString() }
        val a = byThread.getValue("contender-a")
        val b = byThread.getValue("contender-b")
        assertTrue(a["blockCount"].asLong() > 0 && b["blockCount"].asLong() > 0, byThread.toString())
        // Every block on the lock is one of the two contenders'.
        assertEquals(lock["blockCount"].asLong(), a["blockCount"].asLong() + b["blockCount"].asLong())

        // Grouped by class, all java.lang.Object monitors merge into one row without a monitor id.
        val byClass = jfr.query("monitor.stats", ".stats", mapOf("groupBy" to "classes"))["result"].rows()
        val objects = byClass.single { it["name"].asString() == "java.lang.Object" }
        assertFalse(objects.has("monitorId"))
        // The check is at least, not equal, because the class row also sums blocks on any other
        // java.lang.Object monitor.
        assertTrue(objects["blockCount"].asLong() >= lock["blockCount"].asLong())
    }

    @Test
    fun `monitor timeline counts the blocking events in ascending time buckets`() {
        val timeline = jfr.query("monitor.timeline", ".")["result"]
        val blocked = timeline["lines"].rows().single { it["name"].asString() == "blocked" }
        val points = blocked["points"].rows()
        // Bucket counts and microseconds must add up to the line's totals, so bucketing drops no
        // event and counts none twice.
        assertEquals(blocked["totalCount"].asLong(), points.sumOf { it["count"].asLong() })
        assertEquals(blocked["totalDurationMicros"].asLong(), points.sumOf { it["micros"].asLong() })
        val blocks = statsByMonitor["stats"].rows().sumOf { it["blockCount"].asLong() }
        // Cross-check with monitor.stats: the blocked line counts every blocking event over all
        // monitors.
        assertEquals(blocks, blocked["totalCount"].asLong())
        val times = points.map { it["t"].asDouble() }
        assertEquals(times.sorted(), times)
        assertTrue(times.first() >= timeline["fromSeconds"].asDouble() && times.last() <= timeline["toSeconds"].asDouble(), timeline.toString())
        // maxPoints 3 merges the buckets into at most three. A different expression keeps this
        // from being a repeat, and the merged counts must still add up to the total.
        val coarse = jfr.query("monitor.timeline", ".lines[] | select(.name == \"blocked\") | .points", mapOf("maxPoints" to 3))["result"]
        assertTrue(coarse.size() in 1..3, coarse.toString())
        assertEquals(blocked["totalCount"].asLong(), coarse.rows().sumOf { it["count"].asLong() })
    }

    @Test
    fun `monitor history lists the blocking events longest first with the stacks of the contenders`() {
        val a = threadId("contender-a")
        // Filtered by contender-a's id, taken from statsByThread, and by the blocked event type.
        val history = jfr.query("monitor.history", ".", mapOf("eventType" to "blocked", "threadId" to a))["result"]
        val events = history["events"].rows()
        assertTrue(events.size >= 2, history.toString())
        val durations = events.map { it["durationMicros"].asLong() }
        // Longest first: the durations equal their descending sort, and the first one is the
        // reported max.
        assertEquals(durations.sortedDescending(), durations)
        assertEquals(durations.first(), history["durations"]["max"].asLong())
        val duration = jfrStatus["snapshotInfo"]["recordingDurationSeconds"].asDouble()
        for (event in events) {
            assertEquals("blocked", event["type"].asString())
            // The thread filter matches the waiting or the owning thread.
            val pair = setOf(event["waitingThreadName"].asString(), event["owningThreadName"].asString())
            assertEquals(setOf("contender-a", "contender-b"), pair, event.toString())
            assertTrue(event["waitingStack"][0].asString().startsWith("Workload.contend"), event.toString())
            // Event times must fall between 0 and one second past the recording duration from the
            // load status.
            assertTrue(event["timeSeconds"].asDouble() in 0.0..duration + 1, event.toString())
        }

        // A limit keeps the longest events and reports the cut-off duration.
        val cut = jfr.query("monitor.history", ".", mapOf("monitorId" to lockId, "limit" to 1))["result"]
        assertEquals(1, cut["events"].size())
        assertTrue(cut["matchedCount"].asInt() > 1)
        assertEquals(cut["events"][0]["durationMicros"].asLong(), cut["cutoffDurationMicros"].asLong())
        assertEquals(cut["durations"]["max"].asLong(), cut["cutoffDurationMicros"].asLong())
    }

    @Test
    fun `monitor graph has wait and owner edges of the lock and no inversion with a single lock`() {
        val graph = jfr.query("monitor.graph", ".")["result"]
        val lock = lockId
        val a = threadId("contender-a")
        val b = threadId("contender-b")
        val edges = graph["edges"].rows().filter { it["monitor"].asInt() == lock }
        // Edges of the lock that carry a waitingThread show who waited on it, and edges that carry
        // an ownerThread show who held it; both contenders must appear in each role.
        val waiting = edges.filter { it.has("waitingThread") }.map { it["waitingThread"].asLong() }.toSet()
        val owners = edges.filter { it.has("ownerThread") }.map { it["ownerThread"].asLong() }.toSet()
        assertEquals(setOf(a, b), waiting, graph.toString())
        assertEquals(setOf(a, b), owners, graph.toString())
        assertTrue(graph["threads"].rows().any { it["name"].asString() == "contender-a" })
        // A single lock cannot form an order inversion, so the list must be empty.
        assertEquals(0, graph["lockOrderInversions"].size(), graph.toString())
    }

    @Test
    fun `monitor graph finds the lock-order inversion of two threads taking two locks in opposite order`() {
        // Reading lockOrder runs the recording if no earlier test did. In LOCK_ORDER_SOURCE,
        // second-then-first holds second for 200 ms, so first-then-second, holding first, blocks
        // on second. Later first-then-second holds first for 300 ms while second-then-first, now
        // holding nothing, blocks on first after a 100 ms pause. The lock order is inverted
        // between the threads, but they never wait on each other at the same time.
        val graph = lockOrder.query("monitor.graph", ".")["result"]
        val inversion = graph["lockOrderInversions"].single()
        assertEquals(setOf("first-then-second", "second-then-first"), inversion["threads"].rows().map { it["name"].asString() }.toSet(), graph.toString())
        // The inversion involves two distinct monitors, one for each lock in the source.
        assertEquals(2, inversion["monitors"].rows().map { it["id"].asInt() }.toSet().size)
        assertEquals(4, inversion["path"].size())
    }

    @Test
    fun `threads dumps lists the periodic dumps and expand groups the threads with identical stacks`() {
        val dumps = jfr.query("threads.dumps", ".dumps")["result"].rows()
        // The workload's periodic dumps must yield at least two, in ascending time.
        assertTrue(dumps.size >= 2, dumps.toString())
        val times = dumps.map { it["timeSeconds"].asDouble() }
        assertEquals(times.sorted(), times)
        // Each dump's state counts add up to its threadCount.
        for (dump in dumps) assertEquals(dump["threadCount"].asInt(), dump["states"].properties().sumOf { it.value.asInt() }, dump.toString())

        // The workers end before the recording does: the contenders are in the earlier dumps.
        val trees = dumps.indices.map { jfr.query("threads.dumps", "expand(.dumps[$it].expansionId)")["result"] }
        for ((dump, tree) in dumps.zip(trees)) {
            assertEquals(dump["threadCount"].asInt(), tree["dump"]["threadCount"].asInt())
            for (group in tree["children"].rows().filter { it["kind"].asString() == "group" }) {
                assertEquals(group["count"].asInt(), group["states"].properties().sumOf { it.value.asInt() })
                // names holds one entry fewer than count, and the group's stack is read from its
                // representative below.
                assertEquals(group["count"].asInt() - 1, group["names"].size(), group.toString())
            }
        }
        // At least one dump must fold several threads with identical stacks into one group.
        assertTrue(trees.any { t -> t["children"].rows().any { it["kind"].asString() == "group" && it["count"].asInt() > 1 } })
        // Groups are replaced by their representative so that plain threads and groups can be
        // searched alike.
        val threads = trees.flatMap { t -> t["children"].rows().map { if (it["kind"].asString() == "group") it["representative"] else it } }
        // Whichever contender is found first, in any dump, must be inside Workload.contend.
        val contender = threads.first { it["name"].asString() == "contender-a" || it["name"].asString() == "contender-b" }
        assertTrue(contender["stack"].rows().any { it.asString().startsWith("Workload.contend(") }, contender.toString())
    }

    @Test
    fun `a saved thread dump is split by thread group and folds identical stacks whatever their state`() {
        val dump = jps.query("threads.dumps", ".dumps[0]")["result"]
        assertEquals("manual", dump["label"].asString())
        // The dump's time is its offset from vm.startTime in the JSON: 1700000006000 minus
        // 1700000000000 milliseconds gives 6.0 s.
        assertEquals(6.0, dump["timeSeconds"].asDouble())
        // The children of the expanded dump are keyed by name; here they are the two thread
        // groups, pool and main.
        val groups = jps.query("threads.dumps", "expand(.dumps[0].expansionId).children")["result"].rows().associateBy { it["name"].asString() }
        val pool = groups.getValue("pool")
        assertEquals("threadGroup", pool["kind"].asString())
        assertEquals(3, pool["threadCount"].asInt())
        // pool-1 and pool-2 share a stack, though one is WAITING and the other TIMED_WAITING. They
        // therefore fold into one group of two with lowercased state counts, while pool-3 has
        // another stack and stays a single thread.
        val parked = pool["children"].rows().single { it["kind"].asString() == "group" }
        assertEquals(2, parked["count"].asInt())
        assertEquals(mapOf("waiting" to 1, "timed_waiting" to 1), parked["states"].properties().associate { it.key to it.value.asInt() })
        // main has the same stack but another thread group: it stays apart.
        assertEquals("main", groups.getValue("main")["children"].single()["name"].asString())
    }

    @Test
    fun `telemetry list and series give heap and thread counts over time`() {
        // Telemetries are keyed by id. A child's id starts with its parent's id and a slash, as
        // the heap check below shows.
        val telemetries = jfr.query("telemetry.list", ".telemetries")["result"].rows().associateBy { it["id"].asString() }
        val heap = telemetries.getValue("heap")
        assertEquals("bytes", heap["unit"].asString())
        assertEquals(listOf("Used", "Committed"), heap["lines"].rows().map { it["name"].asString() })
        assertEquals("heap", telemetries.values.first { it["id"].asString().startsWith("heap/") }["parent"].asString())
        assertTrue(telemetries.getValue("threads")["lines"].rows().any { it["name"].asString() == "Active" })

        // The series is narrowed to the Active line of threads, so exactly one line comes back.
        val threads = jfr.query("telemetry.series", ".", mapOf("telemetry" to "threads", "line" to "Active"))["result"]
        val points = threads["lines"].single()["points"].rows()
        assertTrue(points.size >= 2, threads.toString())
        assertEquals(points.map { it["t"].asDouble() }.sorted(), points.map { it["t"].asDouble() })
        // main and the four worker threads run together.
        assertTrue(points.maxOf { it["v"].asLong() } >= 5, threads.toString())

        // With maxPoints 3, each point summarizes a bucket: v lies between its min and max, and
        // the stats max equals the largest bucket max.
        val coarse = jfr.query("telemetry.series", ".", mapOf("telemetry" to "heap", "maxPoints" to 3))["result"]
        val used = coarse["lines"].rows().single { it["name"].asString() == "Used" }
        assertTrue(used["points"].size() in 1..3, coarse.toString())
        for (p in used["points"].rows()) {
            assertTrue(p["min"].asLong() <= p["v"].asLong() && p["v"].asLong() <= p["max"].asLong(), p.toString())
        }
        assertEquals(used["stats"]["max"].asLong(), used["points"].rows().maxOf { it["max"].asLong() })

        // This is a 1.5 to 2.5 s window; the check accepts points from 1.4 s, a tenth of a second
        // before from.
        val window = jfr.query("telemetry.series", ".", mapOf("telemetry" to "heap", "from" to 1.5, "to" to 2.5))["result"]
        val inWindow = window["lines"][0]["points"].rows().map { it["t"].asDouble() }
        assertTrue(inWindow.all { it in 1.4..2.5 }, window.toString())
    }

    @Test
    fun `gc collections list collections with causes and pauses and check_status carries gcInfo`() {
        val gc = jfr.query("gc.collections", ".")["result"]
        val collections = gc["collections"].rows()
        assertTrue(collections.isNotEmpty(), gc.toString())
        for (c in collections) {
            assertFalse(c["collector"].asString().isBlank() || c["cause"].asString().isBlank(), c.toString())
            // path with asLong(0) reads a missing pause field as zero, so a collection that
            // reports no pauses still passes.
            assertTrue(c.path("longestPauseMicros").asLong(0) <= c.path("sumOfPausesMicros").asLong(0), c.toString())
            assertTrue(c["heapUsedAfterBytes"].asLong() > 0 && c["phases"].size() > 0, c.toString())
        }
        // At least one collection must have a real pause.
        assertTrue(collections.any { it.path("longestPauseMicros").asLong(0) > 0 })
        val starts = collections.map { it["startSeconds"].asDouble() }
        assertEquals(starts.sorted(), starts)
        // Some configuration key must end in /youngCollector, and the JVM flags must include
        // MaxHeapSize.
        assertTrue(gc["configuration"].properties().any { it.key.endsWith("/youngCollector") }, gc["configuration"].toString())
        assertTrue(gc["flags"].rows().any { it["name"].asString() == "MaxHeapSize" })

        // gcInfo was captured in the load status and must agree with the dataset as counted by jq.
        val gcInfo = jfrStatus["snapshotInfo"]["gcInfo"]
        // counted by jq: the whole dataset may be truncated to the query's default limitBytes
        val count = jfr.query("gc.collections", ".collections|length")["result"].asInt()
        assertEquals(count, gcInfo["collections"]["count"].asInt(), gcInfo.toString())
        assertEquals(jfr.query("gc.collections", "[.collections[].durationMicros]|max")["result"].asLong(), gcInfo["collections"]["maximumMicros"].asLong())
        // Every collection counts as either young or old, so the two counts sum to the total.
        assertEquals(count, gcInfo["collections"]["young"]["count"].asInt() + gcInfo["collections"]["old"]["count"].asInt())
    }

    @Test
    fun `monitor current reports the deadlock of the saved monitor dump`() {
        // Times in JPS_JSON are epoch milliseconds read relative to vm.startTime, so the monitor
        // dump at 1700000005000 is at 5.0 s.
        val report = jps.query("monitor.current", ".")["result"]
        assertEquals(5.0, report["dumpTimeSeconds"].asDouble())
        // transfer-1 waits on object 101, owned by transfer-2, and transfer-2 waits on 102, owned
        // by transfer-1. That is one cycle, so there is exactly one deadlock, over two Account
        // monitors.
        val deadlock = report["deadlocks"].single()
        assertEquals(setOf("transfer-1", "transfer-2"), deadlock["threads"].rows().map { it["name"].asString() }.toSet())
        assertEquals(listOf("com.example.Account", "com.example.Account"), deadlock["monitors"].rows().map { it["class"].asString() })
        val events = report["events"].rows()
        // An event still going on at the dump lasts until the dump: 1 s and 0.5 s; the finished wait keeps its duration.
        assertEquals(listOf(1_000_000L, 500_000L, 250_000L), events.map { it["durationMicros"].asLong() })
        // Longest first: the 1 s event is transfer-1's wait, whose owner is transfer-2.
        assertEquals("transfer-2", events[0]["owningThreadName"].asString())
        // The loader prefix of a frame is dropped, a hidden class name keeps its /0x part.
        assertEquals("com.example.Bank.transfer():20", events[0]["waitingStack"][0].asString())
        // An Unknown Source location leaves the frame ending in () with no line. The escaped
        // dollar in the Kotlin literal stands for the doubled dollar in the class name.
        assertEquals("com.example.Idle$\$Lambda/0x0000000801001000.run()", events[2]["waitingStack"][1].asString())
    }

    @Test
    fun `mbean snapshots list the catalog in time order, the names by domain and the attribute values`() {
        val catalog = jps.query("mbean.snapshots", ".snapshots")["result"].rows()
        // The JSON lists later before startup. The catalog is sorted by time, so startup becomes
        // index 0 at 2.0 s and later becomes index 1 at 8.0 s.
        assertEquals(listOf("startup", "later"), catalog.map { it["label"].asString() })
        assertEquals(listOf(0, 1), catalog.map { it["index"].asInt() })
        assertEquals(listOf(2.0, 8.0), catalog.map { it["timeSeconds"].asDouble() })

        // MBean names of the startup snapshot, grouped by domain, which is the part of the name
        // before the colon.
        val names = jps.query("mbean.snapshots", ".domains", mapOf("snapshot" to 0))["result"].rows()
        assertEquals(
            mapOf("com.example" to listOf("com.example:type=Cache,name=orders"), "java.lang" to listOf("java.lang:type=Memory")),
            names.associate { d -> d["name"].asString() to d["mbeans"].rows().map { it.asString() } },
        )

        val memory = jps.query("mbean.snapshots", ".attributes", mapOf("snapshot" to 0, "name" to "java.lang:type=Memory"))["result"]
            .rows().associateBy { it["name"].asString() }
        // Composite values keep their fields, such as used 1500 in the HeapMemoryUsage map.
        assertEquals(1500, memory.getValue("HeapMemoryUsage")["value"]["used"].asInt())
        assertFalse(memory.getValue("Verbose")["value"].asBoolean())
        assertFalse(memory.getValue("Secret").has("value"), "an unreadable attribute has no value")
        val cache = jps.query("mbean.snapshots", ".attributes", mapOf("snapshot" to 1, "name" to "com.example:type=Cache,name=orders"))["result"]
        // Snapshot 1 is later, whose cache MBean has only Size, now 43.
        assertEquals(43, cache.single()["value"].asInt())
        // Array values come back as JSON arrays.
        val keys = jps.query("mbean.snapshots", ".attributes[] | select(.name == \"Keys\") | .value", mapOf("snapshot" to 0, "name" to "com.example:type=Cache,name=orders"))
        assertEquals(listOf("a", "b"), keys["result"].rows().map { it.asString() })
    }

    @Test
    fun `a dataset on a file without its data fails and says what is missing`() {
        // The .jps file has no monitor events, telemetry or GC data, so each of these datasets
        // fails and names the missing kind.
        assertTrue(jps.error("monitor.stats").contains("monitors"))
        assertTrue(jps.error("monitor.history").contains("monitors"))
        assertTrue(jps.error("telemetry.list").contains("telemetry"))
        assertTrue(jps.error("gc.collections").contains("GC"))
        // Without GC data, the status has no gcInfo at all.
        assertFalse(jps.callToolJson("check_status").path("snapshotInfo").has("gcInfo"))
        // Conversely, the JFR recording has neither a saved monitor dump nor MBean snapshots.
        assertTrue(jfr.error("monitor.current").contains("does not contain a monitor dump"))
        assertTrue(jfr.error("mbean.snapshots").contains("mbeans"))
        // The lock-order recording was started with jdk.ThreadDump disabled, so it has no thread
        // dumps.
        assertTrue(lockOrder.error("threads.dumps").contains("thread_dumps"))
    }

    @Test
    fun `bad arguments are rejected with the accepted values`() {
        // Each rejection names the accepted values or the rule that was broken: the event types, a
        // 'to' after 'from', the groupBy choices, the required telemetry id and the known lines of
        // heap.
        assertTrue(jfr.error("monitor.history", mapOf("eventType" to "sleeping")).contains("blocked, waiting, parked"))
        assertTrue(jfr.error("monitor.stats", mapOf("from" to 3, "to" to 2)).contains("'to' must be greater than 'from'"))
        assertTrue(jfr.error("monitor.stats", mapOf("groupBy" to "locks")).contains("monitors"))
        assertTrue(jfr.error("telemetry.series").contains("'telemetry' not provided"))
        assertTrue(jfr.error("telemetry.series", mapOf("telemetry" to "nope")).contains("no telemetry with id 'nope'"))
        assertTrue(jfr.error("telemetry.series", mapOf("telemetry" to "heap", "line" to "nope")).contains("Used, Committed"))
        // The catalog has two snapshots, indexes 0 and 1, so 2 is out of range. A name alone needs
        // a snapshot, and snapshot 1 holds only the cache MBean.
        assertTrue(jps.error("mbean.snapshots", mapOf("snapshot" to 2)).contains("catalog has 2"))
        assertTrue(jps.error("mbean.snapshots", mapOf("name" to "java.lang:type=Memory")).contains("requires 'snapshot'"))
        assertTrue(jps.error("mbean.snapshots", mapOf("snapshot" to 1, "name" to "java.lang:type=Memory")).contains("no MBean 'java.lang:type=Memory' in snapshot 1"))
    }

    companion object {
        /**
         * A saved session in JSON with epoch-millisecond times, each read by the tests as seconds
         * after vm.startTime. It holds one monitor dump with a two-thread cycle and a finished
         * wait, and two MBean snapshots listed out of time order. It also holds one thread dump
         * whose pool group has two threads sharing a stack, with main sharing that stack in
         * another group.
         */
        private val JPS_JSON = """{
  "vm": {"startTime": 1700000000000, "endTime": 1700000010000},
  "monitorDump": {"time": 1700000005000, "events": [
    {"type": "blocked", "objectId": 101, "monitorClass": "com.example.Account", "thread": {"id": 11, "name": "transfer-1"},
     "owner": {"id": 12, "name": "transfer-2"}, "start": 1700000004000,
     "stack": ["app//com.example.Bank.transfer(Bank.java:20)", "com.example.Worker.run(Worker.java:5)"], "ownerStack": ["com.example.Bank.transfer(Bank.java:21)"]},
    {"type": "blocked", "objectId": 102, "monitorClass": "com.example.Account", "thread": {"id": 12, "name": "transfer-2"},
     "owner": {"id": 11, "name": "transfer-1"}, "start": 1700000004500,
     "stack": ["com.example.Bank.transfer(Bank.java:21)", "com.example.Worker.run(Worker.java:5)"], "ownerStack": ["com.example.Bank.transfer(Bank.java:20)"]},
    {"type": "waiting", "objectId": 103, "monitorClass": "java.lang.Object", "thread": {"id": 13, "name": "idle"}, "start": 1700000001000,
     "durationMicros": 250000, "stack": ["java.lang.Object.wait(Object.java:339)", "com.example.Idle${'$'}${'$'}Lambda/0x0000000801001000.run(Unknown Source)"]}
  ]},
  "mbeanSnapshots": [
    {"label": "later", "time": 1700000008000, "mbeans": [
      {"name": "com.example:type=Cache,name=orders", "className": "com.example.CacheStats", "attributes": [
        {"name": "Size", "type": "long", "readable": true, "writable": false, "value": 43}]}]},
    {"label": "startup", "time": 1700000002000, "mbeans": [
      {"name": "java.lang:type=Memory", "className": "sun.management.MemoryImpl", "attributes": [
        {"name": "HeapMemoryUsage", "type": "javax.management.openmbean.CompositeData", "readable": true, "writable": false,
         "value": {"committed": 2000, "used": 1500}},
        {"name": "Verbose", "type": "boolean", "readable": true, "writable": true, "value": false},
        {"name": "Secret", "type": "java.lang.String", "readable": false, "writable": true}]},
      {"name": "com.example:type=Cache,name=orders", "className": "com.example.CacheStats", "attributes": [
        {"name": "Size", "type": "long", "readable": true, "writable": false, "value": 42},
        {"name": "Keys", "type": "[Ljava.lang.String;", "readable": true, "writable": false, "value": ["a", "b"]}]}]}
  ],
  "threadDumps": [{"time": 1700000006000, "label": "manual", "threads": [
    {"id": 21, "name": "pool-1", "state": "WAITING", "group": "pool", "stack": ["jdk.internal.misc.Unsafe.park(Native Method)", "com.example.Pool.take(Pool.java:9)"]},
    {"id": 22, "name": "pool-2", "state": "TIMED_WAITING", "group": "pool", "stack": ["jdk.internal.misc.Unsafe.park(Native Method)", "com.example.Pool.take(Pool.java:9)"]},
    {"id": 23, "name": "pool-3", "state": "RUNNABLE", "group": "pool", "stack": ["com.example.Pool.work(Pool.java:15)"]},
    {"id": 1, "name": "main", "state": "RUNNABLE", "group": "main", "stack": ["jdk.internal.misc.Unsafe.park(Native Method)", "com.example.Pool.take(Pool.java:9)"]}]}]
}"""

        /** Thread first-then-second blocks on `second` while holding `first`, later second-then-first blocks on `first`: no deadlock, an inversion. */
        private const val LOCK_ORDER_SOURCE = """
public class LockOrder {
    static final Object first = new Object();
    static final Object second = new Object();
    static volatile int phase;

    public static void main(String[] args) throws Exception {
        Thread forward = new Thread(() -> {
            await(1);
            synchronized (first) {
                synchronized (second) {
                    phase = 2;
                }
            }
            synchronized (first) {
                phase = 3;
                pause(300);
            }
        }, "first-then-second");
        Thread backward = new Thread(() -> {
            synchronized (second) {
                phase = 1;
                pause(200);
            }
            await(3);
            pause(100);
            synchronized (first) {
                phase = 4;
            }
        }, "second-then-first");
        forward.start();
        backward.start();
        forward.join();
        backward.join();
    }

    static void await(int p) {
        while (phase < p) {
            Thread.onSpinWait();
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
"""
    }
}
