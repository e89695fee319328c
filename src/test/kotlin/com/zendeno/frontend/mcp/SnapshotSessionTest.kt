/*
 * Drives a separate MCP server process through its load_snapshot, check_status and query tools and
 * checks what each kind of snapshot (.jfr, .hprof, .jps) yields. One server is started for the
 * whole class and shared by every test. Its temp directory points at a fresh folder, so the
 * server's own recording files can be placed on purpose. The test marked order 1 runs before any
 * snapshot is loaded and so sees no session. Loading is asynchronous: load_snapshot answers
 * "loading", and awaitReady waits for "data_ready". The remaining tests read the dataset catalog
 * from the status, start a second server for hibernation, or produce an OutOfMemoryError heap dump
 * with a child JVM.
 */
package com.zendeno.frontend.mcp

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import tools.jackson.databind.JsonNode
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** load_snapshot and check_status on .jfr, .hprof and .jps files (J5, J6), through the server. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class SnapshotSessionTest {
    /** The server's java.io.tmpdir, so that its own recording directory (tmpdir/zendeno) is known. */
    private val serverTmp: File = Files.createTempDirectory("w1-server-tmp").toFile()
    /**
     * Built when the single PER_CLASS instance is created, so the server is already initialized
     * before the first test. The tmpdir override is what lets the internal-file check below copy a
     * recording under serverTmp/zendeno.
     */
    private val server = McpServerProcess(systemProperties = mapOf("java.io.tmpdir" to serverTmp.path)).apply { initialize() }

    @AfterAll
    fun stop() {
        server.close()
        // Deleted after close, so the server no longer writes into the folder while it is removed.
        serverTmp.deleteRecursively()
    }

    /**
     * Asserts both steps of the load handshake and returns the final status, which holds
     * snapshotInfo and the catalog. baselineFilePath is sent only when a baseline is given.
     */
    private fun load(file: File, baseline: File? = null): JsonNode {
        val args = mutableMapOf<String, Any?>("filePath" to file.path)
        baseline?.let { args["baselineFilePath"] = it.path }
        assertEquals("loading", server.callToolJson("load_snapshot", args)["status"].asString())
        return server.awaitReady().also { assertEquals("data_ready", it["status"].asString(), it.toString()) }
    }

    /**
     * Maps each catalog entry's dataset name to its available flag. If a name repeats, the last
     * entry wins.
     */
    private fun available(status: JsonNode): Map<String, Boolean> =
        status["datasets"].values().associate { it["dataset"].asString() to it["available"].asBoolean() }

    /**
     * Uses assertEquals against true or false, not a plain truth test. A dataset absent from the
     * catalog gives null, so it fails in both lists rather than passing as unavailable.
     */
    private fun assertCatalog(status: JsonNode, available: List<String>, unavailable: List<String>) {
        val flags = available(status)
        available.forEach { assertEquals(true, flags[it], "$it should be available: $flags") }
        unavailable.forEach { assertEquals(false, flags[it], "$it should be unavailable: $flags") }
    }

    @Test
    @Order(1)
    fun `without a session check_status answers no_session with the catalog`() {
        val status = server.callToolJson("check_status")
        assertEquals("no_session", status["status"].asString())
        // The catalog must still be listed without a session, but with every flag false. An empty
        // catalog fails.
        assertTrue(available(status).let { it.isNotEmpty() && it.values.none { flag -> flag } }, status.toString())
    }

    @Test
    fun `a jfr recording loads, snapshotInfo describes it and the catalog marks the data it holds`() {
        val status = load(Fixtures.workloadJfr)
        val info = status["snapshotInfo"]
        assertTrue(info["javaCommand"].asString().contains("Workload.java"), info.toString())
        assertTrue(info["recordingDurationSeconds"].asLong() > 0 && info.has("recordingStart") && info.has("gcInfo"), info.toString())
        assertCatalog(
            status,
            available = listOf("performance.hotspots", "threads.list", "telemetry.list", "threads.dumps", "gc.collections",
                "heap.objectCounts", "allocation.hotspots", "monitor.stats", "probe.events"),
            unavailable = listOf("heap.classes", "heap.biggestObjects", "mbean.snapshots", "javascript.origins",
                "performance.outliers", "complexity.methods", "monitor.current"),
        )
        // What the catalog offers, the query tool serves.
        assertTrue(server.query("telemetry.list", ".telemetries | length").path("result").asInt() > 0)
        // Only checks that a result comes back, not its shape.
        assertTrue(server.query("threads.dumps", "keys").has("result"))
    }

    @Test
    fun `an hprof heap dump has the heap datasets and no cpu data`() {
        val status = load(Fixtures.workloadHprof)
        assertTrue(status["snapshotInfo"]["objectCount"].asLong() > 0, status.toString())
        // The subsystem list must be exactly heap_dump and nothing more.
        assertEquals(listOf("heap_dump"), status["availableSubsystems"].values().map { it.asString() })
        assertCatalog(
            status,
            available = listOf("heap.classes", "heap.biggestObjects", "heap.instances", "heap.sizes"),
            unavailable = listOf("performance.hotspots", "threads.list", "gc.collections", "heap.objectCounts", "telemetry.list"),
        )
    }

    @Test
    fun `the heap dump of an OutOfMemoryError reports the failing thread`() {
        // Each run gets its own directory under the fixtures folder, so the single dump search
        // below cannot pick up an older dump.
        val dir = Files.createTempDirectory(Fixtures.dir.toPath(), "oom").toFile()
        val source = File(dir, "Oom.java").apply {
            // Each loop adds a long[100_000] (about 800 KB), so a 32 MB heap runs out after a few
            // dozen arrays on the main thread.
            writeText("public class Oom { public static void main(String[] a) { java.util.List<long[]> l = new java.util.ArrayList<>(); while (true) l.add(new long[100_000]); } }")
        }
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Launches the source file directly with the test JVM's own java. Because HeapDumpPath is
        // a directory, the JVM writes java_pid<pid>.hprof into it when memory runs out.
        val process = ProcessBuilder(java, "-Xmx32m", "-XX:+HeapDumpOnOutOfMemoryError", "-XX:HeapDumpPath=$dir", source.path)
            .redirectErrorStream(true).redirectOutput(File(dir, "out.log")).start()
        // Fails if the child is still running after 120 seconds. Its exit code is not checked,
        // since an OutOfMemoryError exit is expected.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS))
        // The directory also holds Oom.java and out.log, so the dump is picked by name. single
        // fails if there is no dump or more than one.
        val dump = dir.listFiles()!!.single { it.name.matches(Regex("java_pid\\d+\\.hprof")) }

        val info = load(dump)["snapshotInfo"]
        val error = info["outOfMemoryErrorInfo"]
        assertEquals("main", error["threadName"].asString(), info.toString())
        assertTrue(error["stackTrace"].values().any { it.asString().startsWith("Oom.main") }, info.toString())
        assertTrue(info["runnableThreads"].asInt() > 0 && info["objectCount"].asLong() > 0, info.toString())
    }

    @Test
    fun `a jps snapshot offers what its snapshot json holds`() {
        // The JSON holds a call tree, thread dumps, MBean snapshots and origins but no heap, GC,
        // telemetry or probe data. The catalog assertions below mirror that split.
        val jps = Fixtures.jps(
            "session-test",
            """
            {"vm": {"startTime": 1700000000000, "endTime": 1700000005000, "systemProperties": {"java.version": "21.0.1", "sun.java.command": "com.example.App"}},
             "recordingType": "instrumentation",
             "callTree": [{"threadId": 1, "name": "main", "group": "main", "nodes": [
               {"method": "com.example.App.main([Ljava/lang/String;)V", "time": 900000, "count": 1, "max": 900000,
                "children": [{"method": "com.example.App.work(I)J", "time": 850000, "count": 40, "max": 120000}]}]}],
             "threadDumps": [{"time": 1700000001000, "threads": [{"id": 1, "name": "main", "state": "RUNNABLE", "stack": ["com.example.App.work(App.java:12)"]}]}],
             "mbeanSnapshots": [{"time": 1700000002000, "mbeans": [{"name": "java.lang:type=Runtime", "className": "x.Runtime", "attributes": []}]}],
             "origins": [{"splitId": "loadUsers", "event": "click", "stack": ["app.js:10"]}]}
            """.trimIndent(),
        )
        val status = load(jps)
        // Taken from sun.java.command in the vm systemProperties.
        assertEquals("com.example.App", status["snapshotInfo"]["javaCommand"].asString())
        assertEquals("21.0.1", status["snapshotInfo"]["javaVersion"].asString())
        assertCatalog(
            status,
            available = listOf("performance.hotspots", "performance.outliers", "threads.list", "threads.dumps", "mbean.snapshots", "javascript.origins"),
            unavailable = listOf("heap.classes", "gc.collections", "telemetry.list", "probe.events", "complexity.methods"),
        )
    }

    @Test
    fun `a baseline pair of jfr files loads both`() {
        // The same recording serves as its own baseline. A baseline sample count above zero shows
        // that the second file was actually loaded.
        val baseline = Fixtures.workloadJfr.copyTo(File(Fixtures.dir, "baseline-copy.jfr"), overwrite = true)
        load(Fixtures.workloadJfr, baseline)
        val hotspots = server.query("performance.hotspots", ".", mapOf("subsystem" to "cpu"))["result"]
        assertTrue(hotspots["baselineTotalSamples"].asLong() > 0, hotspots.toString())
    }

    @Test
    fun `bad paths and mixed baselines are tool errors that keep the current session`() {
        // A session is loaded first, so the final check_status can show it survived every rejected
        // call.
        load(Fixtures.workloadHprof)
        // callTool returns the plain text answer, where the error message sits.
        fun error(vararg args: Pair<String, String>) = server.callTool("load_snapshot", mapOf(*args))
        assertTrue(error("filePath" to "relative/workload.jfr").startsWith("ERROR: relative/workload.jfr is not absolute"))
        val missing = File(Fixtures.dir, "missing.jfr").path
        assertEquals("ERROR: $missing not found", error("filePath" to missing))
        // The path lies inside the server's tmpdir/zendeno recording area, because serverTmp is
        // the server's java.io.tmpdir.
        val internal = Fixtures.workloadJfr.copyTo(File(serverTmp, "zendeno/some-session/data.jfr"), overwrite = true)
        assertTrue(error("filePath" to internal.path).contains("is an internal ZendeNo recording file"))
        // A .jfr main file paired with a .jps baseline is the mixed case.
        val jps = Fixtures.jps("mix", "{}")
        assertEquals(
            "ERROR: Only two .jps or two .jfr snapshots can be compared.",
            error("filePath" to Fixtures.workloadJfr.path, "baselineFilePath" to jps.path),
        )
        val status = server.callToolJson("check_status")
        assertEquals(listOf("heap_dump"), status["availableSubsystems"].values().map { it.asString() }, status.toString())
    }

    @Test
    fun `an idle session hibernates and is loaded again on its next use`() {
        // A separate server with zero hibernation minutes, so the loaded session hibernates once
        // it is idle without touching the shared server.
        McpServerProcess(systemProperties = mapOf("zendeno.hibernationMinutes" to "0")).use { idle ->
            idle.initialize()
            idle.callToolJson("load_snapshot", mapOf("filePath" to Fixtures.workloadJfr.path))
            assertEquals("data_ready", idle.awaitReady()["status"].asString())
            // Deadline of 30 seconds in nanoseconds (30 × 10^9), polling stderr every 500 ms.
            val deadline = System.nanoTime() + 30_000_000_000
            while (!idle.stderr().contains("Hibernating session 1") && System.nanoTime() < deadline) Thread.sleep(500)
            assertTrue(idle.stderr().contains("Hibernating session 1"), idle.stderr())
            // After hibernation the catalog still reports hotspots, and the query must reload the
            // data to return the hottest method.
            assertEquals(true, available(idle.callToolJson("check_status"))["performance.hotspots"])
            val top = idle.query("performance.hotspots", ".hotspots[0].method", mapOf("subsystem" to "cpu"))
            assertEquals("Workload.hotMethod", top["result"].asString())
        }
    }
}
