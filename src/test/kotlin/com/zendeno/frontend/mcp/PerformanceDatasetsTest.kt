/*
 * Checks the performance datasets and baseline comparisons against live server processes, each
 * loaded with one snapshot. The snapshots are the workload recording, the same recording with hot
 * path settings that cap the call tree, an instrumented .jps built from INSTRUMENTED, and two
 * comparisons. Each server is created lazily on first use: serverWith initializes it, loads the
 * file and waits for data_ready, and all servers are closed after the last test. The PER_CLASS
 * lifecycle keeps one test instance, so each lazy server is started at most once and shared by
 * every test. Queries go through result, which returns the result member, or error, which asserts
 * an error answer.
 */
package com.zendeno.frontend.mcp

import jdk.jfr.consumer.RecordingFile
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import tools.jackson.databind.JsonNode
import java.io.File
import java.time.Duration

/**
 * The performance datasets (performance.hotspots, performance.callTree, performance.outliers,
 * threads.list) and the baseline comparison, on a recording of Workload.java (hot method
 * Workload.hotMethod, a sleeping thread, two threads contending for one lock) and on a .jps with an
 * instrumented call tree.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PerformanceDatasetsTest {
    /**
     * Every server that serverWith starts, kept so that stop can close them all.
     */
    private val servers = mutableListOf<McpServerProcess>()

    /**
     * load becomes the arguments of load_snapshot, and properties become -D options of the child
     * JVM.
     */
    private fun serverWith(load: Map<String, Any?>, properties: Map<String, String> = emptyMap()): McpServerProcess =
        McpServerProcess(systemProperties = properties).also { server ->
            servers += server
            server.initialize()
            server.callToolJson("load_snapshot", load)
            // A server is handed out only once it reports data_ready; any other final status fails
            // the test that first touched the lazy value.
            assertEquals("data_ready", server.awaitReady()["status"].asString())
        }

    /**
     * The plain workload recording, used by most tests.
     */
    private val jfr by lazy { serverWith(mapOf("filePath" to Fixtures.workloadJfr.path)) }

    /** Every level below the entry points is off the hot path and one such level is shown, so the contender lambdas are capped. */
    private val cappedJfr by lazy {
        // The two settings are passed as system properties of the server process, not as query
        // arguments.
        serverWith(
            mapOf("filePath" to Fixtures.workloadJfr.path),
            mapOf("zendeno.hotPathPercentage" to "100", "zendeno.depthBelowHotPath" to "1"),
        )
    }

    /** main runs App.work (40 calls, one of 120 ms) and App.sleep (waiting and net I/O); a virtual thread runs App.task. */
    private val jps by lazy {
        serverWith(mapOf("filePath" to Fixtures.jps("instrumented", INSTRUMENTED).path))
    }

    private val comparison by lazy {
        val baseline = File(Fixtures.dir, "baseline.jfr")
        // Produces the baseline by running the workload again, with JVM options that start a
        // flight recording with the profile settings into baseline.jfr.
        Fixtures.runWorkload(1, jvmOptions = listOf("-XX:StartFlightRecording:filename=$baseline,settings=profile"))
        serverWith(mapOf("filePath" to Fixtures.workloadJfr.path, "baselineFilePath" to baseline.path))
    }

    /** The instrumented .jps against a baseline that names its methods in another order, so each file's own ids differ; its App.work also calls Thread.sleep. */
    private val jpsComparison by lazy {
        // Both files come from JSON text in the companion object. Their method lists are in
        // opposite orders, so a match by id instead of by name would pair the wrong methods.
        serverWith(mapOf("filePath" to Fixtures.jps("instrumented-current", INSTRUMENTED).path, "baselineFilePath" to Fixtures.jps("instrumented-baseline", BASELINE).path))
    }
    /** The events of the recording and the sleeper's 15 ms sleeps, read from the file itself. */
    private val recording by lazy { RecordingFile.readAllEvents(Fixtures.workloadJfr.toPath()) }
    /**
     * Only the jdk.ThreadSleep events of the thread named sleeper. An event may have no thread,
     * hence the safe call.
     */
    private val sleeps by lazy { recording.filter { it.eventType.name == "jdk.ThreadSleep" && it.thread?.javaName == "sleeper" } }

    /**
     * Closes every server that was started; servers never touched by a test were never created.
     */
    @AfterAll
    fun stop() = servers.forEach { it.close() }

    /**
     * Unwraps the result member of the query answer; the pairs become the query's args map.
     */
    private fun McpServerProcess.result(dataset: String, expression: String, vararg args: Pair<String, Any?>): JsonNode =
        query(dataset, expression, mapOf(*args))["result"]

    /**
     * Calls the query tool directly, so an error answer reaches the caller as text instead of
     * failing in callToolJson. The helper fails unless the text starts with ERROR:.
     */
    private fun McpServerProcess.error(dataset: String, expression: String, vararg args: Pair<String, Any?>): String =
        callTool("query", mapOf("dataset" to dataset, "expression" to expression, "args" to mapOf(*args)))
            .also { assertTrue(it.startsWith("ERROR: "), it) }

    /**
     * Takes one string field from each element of an array node.
     */
    private fun JsonNode.strings(field: String) = values().map { it[field].asString() }

    @Test
    fun `hotspots put the hot method on top, with its back traces and the threads that ran it`() {
        // One query returns the top row, its back trace through expand and its threads through
        // threads. Both functions take the same expansionId.
        val r = jfr.result(
            "performance.hotspots",
            "{top: .hotspots[0], back: expand(.hotspots[0].expansionId), threads: threads(.hotspots[0].expansionId)}",
            "subsystem" to "cpu",
        )
        assertEquals("Workload.hotMethod", r["top"]["method"].asString(), r.toString())
        assertTrue(r["top"]["percent"].asDouble() > 50, r.toString())
        val back = r["back"]
        assertTrue(back["method"].asString().startsWith("Workload.hotMethod"), back.toString())
        assertEquals(setOf("Workload.contend", "Workload.main"), back["callers"].strings("method").toSet())
        // The callers divide the hot method's samples between them. For example, a top row of 100
        // samples split 60 and 40 sums back to 100.
        assertEquals(r["top"]["samples"].asLong(), back["callers"].values().sumOf { it["samples"].asLong() })
        val threads = r["threads"]["threads"]
        assertEquals(setOf("main", "contender-a", "contender-b"), threads.strings("name").toSet(), threads.toString())
        // Likewise, each sample of the top row belongs to exactly one of the threads.
        assertEquals(r["top"]["samples"].asLong(), threads.values().sumOf { it["samples"].asLong() })
    }

    @Test
    fun `thread states select the sleeping, blocked and running frames, and wall time falls back on JFR`() {
        val top = ".hotspots[0].method"
        // With threadStatus waiting, the sleeper's frame leads, and with blocked, the frame that
        // contends for the lock leads.
        assertEquals("Workload.sleepUntil", jfr.result("performance.hotspots", top, "subsystem" to "cpu", "threadStatus" to "waiting").asString())
        assertEquals("Workload.contend", jfr.result("performance.hotspots", top, "subsystem" to "cpu", "threadStatus" to "blocked").asString())
        // The sleeps of one stack weigh their summed duration in 10 ms samples, not 2 samples for each 15 ms sleep.
        val sleeper = jfr.result("threads.list", ".threads[] | select(.name == \"sleeper\") | .threadId").asString()
        val waiting = jfr.result("performance.callTree", ".totalSamples", "subsystem" to "cpu", "threadStatus" to "waiting", "thread" to sleeper)
        // The expected value is the summed sleep time in nanoseconds divided by 1e7, which is 10
        // ms per sample. For example, 30 sleeps of 15 ms make 450 ms and 45 samples. The delta of
        // 1.0 allows one sample of rounding.
        assertEquals(sleeps.sumOf { it.duration.toNanos() } / 1e7, waiting.asDouble(), 1.0)
        // del(.hotspots) keeps only the header fields. The recording has no wall time, so
        // threadStatus all is answered as running, with a warning.
        val all = jfr.result("performance.hotspots", "del(.hotspots)", "subsystem" to "cpu", "threadStatus" to "all")
        assertEquals("running", all["threadStatus"].asString(), all.toString())
        assertTrue(all["warning"].asString().contains("Wall time is not available"), all.toString())
        // sleeping is not an accepted threadStatus, so the query must fail.
        jfr.error("performance.hotspots", ".", "subsystem" to "cpu", "threadStatus" to "sleeping")
    }

    @Test
    fun `thread, threadGroup and virtual select threads`() {
        // Thread ids are looked up by name in threads.list, because the recording assigns them.
        val contenderB = jfr.result("threads.list", ".threads[] | select(.name == \"contender-b\") | .threadId").asLong()
        val one = jfr.result("performance.hotspots", ".", "subsystem" to "cpu", "thread" to contenderB.toString())
        assertEquals(contenderB, one["thread"].asLong())
        assertEquals(setOf("Workload.hotMethod", "Workload.contend"), one["hotspots"].strings("method").toSet(), one.toString())
        val all = jfr.result("performance.hotspots", ".totalSamples", "subsystem" to "cpu")
        // One thread's samples must be a strict part of all threads' samples.
        assertTrue(one["totalSamples"].asLong() < all.asLong())
        val group = jfr.result("performance.hotspots", ".", "subsystem" to "cpu", "threadGroup" to "main")
        assertEquals("main", group["threadGroup"].asString())
        assertEquals("Workload.hotMethod", group["hotspots"][0]["method"].asString())
        assertTrue(jfr.error("performance.hotspots", ".", "subsystem" to "cpu", "thread" to "virtual").contains("no virtual threads"))
        // thread and threadGroup given together are refused.
        jfr.error("performance.hotspots", ".", "subsystem" to "cpu", "thread" to "1", "threadGroup" to "main")
        // The .jps has one virtual thread, which ran App.task only.
        val virtual = jps.result("performance.hotspots", ".", "subsystem" to "cpu", "thread" to "virtual")
        assertEquals(listOf("com.example.App.task"), virtual["hotspots"].strings("method"), virtual.toString())
        // 30000 is the time of App.task, the only node of the virtual thread in INSTRUMENTED.
        assertEquals(30000, virtual["totalMicros"].asLong())
    }

    @Test
    fun `aggregation rolls rows up by class and package, and filters apply to cpu`() {
        val byClass = jfr.result("performance.hotspots", ".hotspots[0]", "subsystem" to "cpu", "aggregation" to "class")
        assertEquals("Workload", byClass["class"].asString(), byClass.toString())
        val byPackage = jfr.result("performance.hotspots", ".hotspots[0]", "subsystem" to "cpu", "aggregation" to "package")
        // Workload.java declares no package, so its package row is named <default package>.
        assertEquals("<default package>", byPackage["package"].asString(), byPackage.toString())
        // packageFilter java.util must keep only java.util methods. The size check stops an empty
        // answer from passing.
        val filtered = jfr.result("performance.hotspots", "[.hotspots[].method]", "subsystem" to "cpu", "packageFilter" to "java.util")
        assertTrue(filtered.size() > 0 && filtered.all { it.asString().startsWith("java.util.") }, filtered.toString())
        // Each of these arguments is refused for the cpu subsystem: a payload filter, the bytes
        // metric and module aggregation.
        jfr.error("performance.hotspots", ".", "subsystem" to "cpu", "payloadFilter" to "select")
        jfr.error("performance.hotspots", ".", "subsystem" to "cpu", "metric" to "bytes")
        jfr.error("performance.hotspots", ".", "subsystem" to "cpu", "aggregation" to "module")
    }

    @Test
    fun `call tree runs from the entry points down, and expand opens a capped node`() {
        val tree = jfr.result("performance.callTree", ".", "subsystem" to "cpu")
        val roots = tree["callTree"].strings("method")
        // The roots are entry points: Thread.run for the started threads and the source launcher's
        // main that ran Workload.java.
        assertTrue(roots.containsAll(listOf("java.lang.Thread.run", "com.sun.tools.javac.launcher.SourceLauncher.main")), roots.toString())
        // Searches every node under Thread.run for Workload.contend and lists the methods of its
        // children.
        val underThreadRun = jfr.result(
            "performance.callTree",
            "[.callTree[] | select(.method == \"java.lang.Thread.run\") | .. | objects | select(.method? == \"Workload.contend\") | .children[].method]",
            "subsystem" to "cpu",
        )
        assertTrue(underThreadRun.values().any { it.asString() == "Workload.hotMethod" }, underThreadRun.toString())
        // Picks the first node anywhere in the capped tree whose expandableChildren is above 0 (a
        // missing value counts as 0) and expands it in the same query.
        val capped = cappedJfr.result(
            "performance.callTree",
            "[.. | objects | select((.expandableChildren // 0) > 0)][0] | {node: ., expanded: expand(.expansionId), threads: threads(.expansionId)}",
            "subsystem" to "cpu",
        )
        // A capped node has an expansionId in place of children.
        assertTrue(capped["node"].has("expansionId") && !capped["node"].has("children"), capped.toString())
        // The expansion answer echoes the id that it opened.
        assertEquals(capped["node"]["expansionId"].asLong(), capped["expanded"]["expandedId"].asLong())
        assertTrue(capped["expanded"]["callTree"].size() > 0, capped.toString())
        // The node's samples, split over threads, sum back to the node.
        assertEquals(capped["node"]["samples"].asLong(), capped["threads"]["threads"].values().sumOf { it["samples"].asLong() }, capped.toString())
    }

    @Test
    fun `threads list gives each thread's time per state`() {
        // Turns the thread array into an object keyed by thread name, so each thread can be read
        // by name.
        val threads = jfr.result("threads.list", "[.threads[] | {key: .name, value: .}] | from_entries")
        val sleeper = threads["sleeper"]
        // The sleeper spends most of its life asleep, so its waiting time exceeds ten times its
        // runnable time.
        assertTrue(sleeper["waitingMicros"].asLong() > 10 * sleeper["runnableMicros"].asLong(), sleeper.toString())
        for (name in listOf("contender-a", "contender-b")) {
            assertTrue(threads[name]["blockedMicros"].asLong() > 0, threads[name].toString())
        }
        // The file-io thread also shows waiting time, besides the sleeper.
        assertTrue(threads["file-io"]["waitingMicros"].asLong() > 0, threads["file-io"].toString())
        // The sleeper has finished before the recording ends.
        assertEquals("dead", sleeper["state"].asString())
        // Seconds count from the recording start: the sleeper ends with its last sleep.
        val end = Duration.between(recording.minOf { it.startTime }, sleeps.maxOf { it.endTime })
        // The tolerance is 0.1 s.
        assertEquals(end.toMillis() / 1000.0, sleeper["endSeconds"].asDouble(), 0.1)
    }

    @Test
    fun `instrumented trees give counts, and wall time differs from running time for a program that sleeps`() {
        val running = jps.result("performance.hotspots", ".", "subsystem" to "cpu")
        val all = jps.result("performance.hotspots", ".", "subsystem" to "cpu", "threadStatus" to "all")
        // 930000 is main's 900000 plus App.task's 30000 on the virtual thread. Adding main's
        // 500000 waiting and 70000 net I/O gives 1500000 for threadStatus all.
        assertEquals(930000, running["totalMicros"].asLong())
        assertEquals(1500000, all["totalMicros"].asLong())
        assertTrue("com.example.App.sleep" !in running["hotspots"].strings("method"), running.toString())
        val sleep = all["hotspots"].values().first { it["method"].asString() == "com.example.App.sleep" }
        // 571000 is App.sleep's 1000 running, 500000 waiting and 70000 net I/O; its count of 3
        // comes straight from the node.
        assertEquals(571000, sleep["micros"].asLong())
        assertEquals(3, sleep["count"].asInt())
        val work = running["hotspots"][0]
        assertEquals("com.example.App.work", work["method"].asString())
        assertEquals(40, work["count"].asInt())
        val tree = jps.result("performance.callTree", ".callTree[0]", "subsystem" to "cpu", "threadStatus" to "all")
        // The first root is main alone: 900000 + 500000 + 70000 = 1470000, without the virtual
        // thread's 30000.
        assertEquals(1470000, tree["micros"].asLong(), tree.toString())
        // main's netIo of 70000 is the same as App.sleep's, and the net I/O list holds App.sleep
        // alone with 70000.
        val netIo = jps.result("performance.hotspots", ".", "subsystem" to "cpu", "threadStatus" to "net_io")
        assertEquals(listOf("com.example.App.sleep"), netIo["hotspots"].strings("method"), netIo.toString())
        assertEquals(70000, netIo["totalMicros"].asLong())
    }

    @Test
    fun `outliers list the methods with a slow invocation, and need instrumentation`() {
        // Methods are named with parameter types taken from the JVM descriptor, so (I)J becomes
        // work(int).
        val outliers = jps.result("performance.outliers", ".outliers")
        assertEquals(listOf("com.example.App.work(int)"), outliers.strings("method"), outliers.toString())
        // 21250 is work's 850000 divided by its 40 calls.
        assertEquals(21250, outliers[0]["avgMicros"].asLong())
        assertEquals(4.6, outliers[0]["outlierCoefficient"].asDouble(), 0.01)
        // minCount 0 lets in a method that was never called: no division by zero, coefficient 0.
        val everything = jps.result("performance.outliers", ".outliers", "minCount" to 0, "minMaxMicros" to 0)
        // App.leaf has count 0 in INSTRUMENTED, and it appears only once minCount is 0.
        val leaf = everything.values().first { it["method"].asString() == "com.example.App.leaf()" }
        assertEquals(0, leaf["count"].asLong())
        assertEquals(0.0, leaf["outlierCoefficient"].asDouble())
        // With both limits at 0, all five methods of INSTRUMENTED are listed: main, work, leaf,
        // sleep and task.
        assertEquals(5, everything.size())
        // A JFR recording has no instrumented call counts, so outliers are refused.
        assertTrue(jfr.error("performance.outliers", ".").contains("instrumentation"))
    }

    @Test
    fun `a baseline recording gives change columns in hotspots, back traces and call trees`() {
        val hot = comparison.result("performance.hotspots", ".", "subsystem" to "cpu", "packageFilter" to "Workload")
        // A comparison adds baseline totals and replaces the plain samples column with change
        // columns on each row.
        assertTrue(hot["baselineTotalSamples"].asLong() > 0 && hot.has("totalPercentChange"), hot.toString())
        assertTrue(hot["hotspots"].values().all { it.has("samplesChange") && !it.has("samples") }, hot.toString())
        // A method of both recordings is matched (change against its baseline), not shown as added and removed.
        val row = hot["hotspots"].values().single { it["method"].asString() == "Workload.hotMethod" }
        // A matched row has baseline samples and a percent change but no changeType.
        assertTrue(row["baselineSamples"].asLong() > 0 && row.has("percentChange") && !row.has("changeType"), row.toString())
        // The expansion id goes in as a literal, under the same filter, to open the back trace of
        // the compared row.
        val back = comparison.result("performance.hotspots", "expand(${row["expansionId"].asLong()})", "subsystem" to "cpu", "packageFilter" to "Workload")
        assertEquals(setOf("Workload.contend", "Workload.main"), back["callers"].strings("method").toSet(), back.toString())
        assertTrue(back["callers"].values().all { it["baselineSamples"].asLong() > 0 }, back.toString())
        // Lambda frames sit below hidden frames whose class names differ between runs.
        val lambdas = comparison.result(
            "performance.callTree",
            "[.. | objects | select(.method? // \"\" | startswith(\"Workload.lambda\$main\$1\")) | del(.children)]",
            "subsystem" to "cpu",
        )
        // Exactly one matching node, with baseline samples, means the lambda frames of the two
        // runs were merged into one node.
        assertEquals(1, lambdas.size(), lambdas.toString())
        assertTrue(lambdas[0]["baselineSamples"].asLong() > 0, lambdas.toString())
        // threads() is refused in a comparison.
        assertTrue(comparison.error("performance.hotspots", "threads(.hotspots[0].expansionId)", "subsystem" to "cpu").contains("comparison"))
    }

    @Test
    fun `a baseline snapshot matches methods by name, not by each file's ids`() {
        val work = jpsComparison.result("performance.hotspots", ".hotspots[] | select(.method == \"com.example.App.work\")", "subsystem" to "cpu")
        // 450000 is the baseline work's 480000 minus its Thread.sleep child's 30000, which is the
        // method's own time.
        assertEquals(450000, work["baselineMicros"].asLong(), work.toString())
    }

    @Test
    fun `expand in a comparison gives the calls that leave the method's class, with their change`() {
        val work = jpsComparison.result("performance.hotspots", ".hotspots[] | select(.method == \"com.example.App.work\") | expand(.expansionId)", "subsystem" to "cpu")
        // Only the call out of App into Thread.sleep crosses the class boundary.
        val sleep = work["outgoingBoundaryNodes"].single()
        assertEquals("java.lang.Thread.sleep(long)", sleep["method"].asString(), work.toString())
        // Thread.sleep exists only in the baseline, so its change is minus its 30000 and it is
        // marked removed.
        assertEquals(-30000, sleep["microsChange"].asLong())
        assertEquals("removed", sleep["changeType"].asString())
    }

    @Test
    fun `a comparison refuses the single-snapshot datasets, and check_status offers only the compared ones`() {
        // Outliers need a single snapshot, so the comparison refuses them.
        assertTrue(jpsComparison.error("performance.outliers", ".").contains("not available for snapshot comparisons"))
        val offered = comparison.callToolJson("check_status")["datasets"].values().filter { it["available"].asBoolean() }
        // Only hotspots and callTree are available, in this order.
        assertEquals(listOf("performance.hotspots", "performance.callTree"), offered.map { it["dataset"].asString() })
    }

    companion object {
        /**
         * Times are in microseconds, as the expected totals show. main's time includes its
         * children, and its waiting and netIo equal App.sleep's. App.leaf has count 0 for the
         * outlier test.
         */
        private val INSTRUMENTED = """
            {"recordingType": "instrumentation", "vm": {"startTime": 1700000000000, "endTime": 1700000002000},
             "callTree": [
              {"threadId": 1, "name": "main", "group": "main", "virtual": false, "nodes": [
                {"method": "com.example.App.main([Ljava/lang/String;)V", "time": 900000, "count": 1, "max": 900000, "waiting": 500000, "netIo": 70000,
                 "children": [
                  {"method": "com.example.App.work(I)J", "time": 850000, "count": 40, "max": 120000,
                   "children": [{"method": "com.example.App.leaf()V", "time": 100, "count": 0, "max": 0}]},
                  {"method": "com.example.App.sleep()V", "time": 1000, "count": 3, "max": 500, "waiting": 500000, "netIo": 70000}]}]},
              {"threadId": 7, "name": "vt", "group": null, "virtual": true, "nodes": [
                {"method": "com.example.App.task()V", "time": 30000, "count": 5, "max": 20000}]}]}
        """.trimIndent()

        /**
         * Lists App.sleep before App.work, the reverse of INSTRUMENTED, and gives work a
         * Thread.sleep child. It has no vm section.
         */
        private val BASELINE = """
            {"recordingType": "instrumentation", "callTree": [{"threadId": 1, "name": "main", "group": "main", "virtual": false, "nodes": [
              {"method": "com.example.App.main([Ljava/lang/String;)V", "time": 460000, "count": 1, "max": 460000, "children": [
                {"method": "com.example.App.sleep()V", "time": 1000, "count": 3, "max": 500},
                {"method": "com.example.App.work(I)J", "time": 480000, "count": 40, "max": 20000,
                 "children": [{"method": "java.lang.Thread.sleep(J)V", "time": 30000, "count": 2, "max": 20000}]}]}]}]}
        """.trimIndent()
    }
}
