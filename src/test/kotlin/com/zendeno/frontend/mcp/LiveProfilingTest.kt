/*
 * Shares one initialized MCP server and one Workload process across all tests through the
 * per-class lifecycle and closes both in stop. Small extension helpers wrap attached_action,
 * attach-and-wait and resource reads. The tests check the error text for invalid recordingConfig
 * values and the text of the documentation resources. They also run a live attach through
 * recording, stop, load and query, and run prepare_profiling with a second Workload JVM started
 * from the returned vmParameter. Because the server is shared, each attach or prepare_profiling
 * starts a new session in place of the previous one. The last test uses its own server so that its
 * prepared and cancelled sessions leave the shared one untouched.
 */
package com.zendeno.frontend.mcp

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.io.File
import java.util.concurrent.TimeUnit

/** attach, prepare_profiling, attached_action and recordingConfig against real JVMs running Workload.java. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LiveProfilingTest {
    /**
     * Created and initialized when the test instance is built, which the per-class lifecycle does
     * once.
     */
    private val server = McpServerProcess().apply { initialize() }
    private val workload = Fixtures.startWorkload(180)

    @AfterAll
    fun stop() {
        // Ends the workload before closing the server it is attached to.
        workload.destroy()
        server.close()
    }

    /**
     * The extra pairs are merged after the action key; action("threadDump", "label" to "first")
     * sends {"action": "threadDump", "label": "first"}.
     */
    private fun McpServerProcess.action(action: String, vararg args: Pair<String, Any?>) =
        callToolJson("attached_action", mapOf("action" to action) + args)

    /**
     * Attaches to the shared workload and returns the status from awaitReady, which the tests
     * expect to be "recording".
     */
    private fun McpServerProcess.attach(recordingConfig: Map<String, Any?>): String {
        callToolJson("attach", mapOf("pid" to workload.pid(), "recordingConfig" to recordingConfig))
        return awaitReady()["status"].asString()
    }

    /**
     * Reads the text of the first content entry of a resources/read answer.
     */
    private fun McpServerProcess.resource(uri: String) =
        request("resources/read", mapOf("uri" to uri))["contents"][0]["text"].asString()

    @Test
    fun `bad recordingConfig values are the code's errors`() {
        // Each config below is invalid, so the pid only has to be a running JVM; the test's own
        // pid serves.
        val pid = ProcessHandle.current().pid()
        // Only attach gets a pid; prepare_profiling receives just the recordingConfig.
        fun config(tool: String, recordingConfig: Map<String, Any?>) =
            server.callTool(tool, (if (tool == "attach") mapOf("pid" to pid) else emptyMap()) + ("recordingConfig" to recordingConfig))
        // A method trigger whose action starts cpu recording, used to conflict with
        // recordAllocations.
        val cpuTrigger = mapOf("on" to "methodInvocation", "method" to "Workload.hotMethod(int)", "actions" to listOf(mapOf("type" to "startRecording", "cpu" to true)))
        // Pairs each tool answer with a substring its error message must contain.
        val cases = listOf(
            config("attach", mapOf("recordMonitor" to true)) to "'recordingConfig': unknown keys recordMonitor",
            config("prepare_profiling", mapOf("advanced" to mapOf("foo" to 1))) to "'advanced': unknown keys foo",
            config("attach", mapOf("recordAllocations" to true, "triggers" to listOf(cpuTrigger))) to
                "'recordAllocations' cannot be combined with a method trigger that starts cpu recording",
            config("attach", mapOf("triggers" to listOf(mapOf("on" to "timer", "intervalSeconds" to 1, "actions" to listOf(mapOf("type" to "startRecording", "complexity" to true)))))) to
                "a recording action with 'complexity' requires 'complexityMethods'",
            config("attach", mapOf("subsystems" to emptyList<String>())) to "'subsystems' must not be empty",
            config("attach", mapOf("subsystems" to listOf("script:x"))) to "script probes are defined in 'advanced.scriptProbes'",
            config("attach", mapOf("triggers" to listOf(mapOf("on" to "timer", "actions" to listOf(mapOf("type" to "threadDump")))))) to
                "'timer' requires a positive 'intervalSeconds'",
            config("prepare_profiling", mapOf("advanced" to mapOf("splitMethods" to listOf(mapOf("method" to "Workload.hotMethod(int)", "script" to "param0.nope()"))))) to
                "failed to compile scripts - line 1",
        )
        for ((answer, expected) in cases) {
            // Every answer must be a tool error starting with "ERROR: " and naming the specific
            // problem.
            assertTrue(answer.startsWith("ERROR: ") && answer.contains(expected), "expected '$expected', got: $answer")
        }
    }

    @Test
    fun `the config and API resources return their text`() {
        assertTrue(server.resource("zendeno://config/session").contains("`splittingCap` (int)"))
        val probes = server.resource("zendeno://config/probes")
        assertTrue(probes.contains("## jdbc") && probes.contains("`preparedStatementParameters` (boolean)"), probes)
        assertTrue(server.resource("zendeno://api/method-scripts").contains("`scriptContext`"))
        // The controller reference is expected to report that it is unavailable rather than return
        // text.
        assertTrue(server.resource("zendeno://api/controller").startsWith("Controller API reference unavailable"))
    }

    @Test
    fun `attach records, attached actions answer from the JVM, stopRecording saves and loads`() {
        // recordMonitors with a 500 µs blocking threshold, which the monitor.history check below
        // depends on.
        assertEquals("recording", server.attach(mapOf("recordMonitors" to true, "blockingThresholdMicros" to 500)))
        val dump = server.action("threadDump", "label" to "first")
        assertEquals("first", dump["dump"]["label"].asString())
        assertTrue(dump.toString().contains("Workload.hotMethod"), dump.toString().take(2000))
        assertTrue(server.action("mbeanSnapshot", "label" to "mem", "filter" to "Memory")["mbeanCount"].asInt() > 0)
        // The live event count is kept to compare with the monitor.current dataset after loading.
        val monitorEvents = server.action("monitorDump")["eventCount"].asInt()
        assertTrue(monitorEvents > 0)
        // Marking the heap here is what makes snapshotInfo.heapDump.marked true after the heap
        // dump.
        assertTrue(server.action("markHeap")["message"].asString().startsWith("Heap marked"))
        // Stops cpu recording and then starts allocation recording within the same live session.
        assertTrue(server.action("stopRecording", "cpu" to true)["message"].asString().startsWith("Stopped recording of cpu"))
        assertTrue(server.action("startRecording", "allocations" to true)["message"].asString().startsWith("Started recording of allocations"))
        // Gives the allocation recording 1.5 seconds to collect data before the heap dump.
        Thread.sleep(1500)
        server.action("heapDump")
        // Asking check_status to stop recording answers "stop_pending"; awaitReady then waits for
        // the data to load.
        assertEquals("stop_pending", server.callToolJson("check_status", mapOf("stopRecording" to true))["status"].asString())
        val ready = server.awaitReady()
        assertEquals("data_ready", ready["status"].asString(), ready.toString().take(1000))
        assertTrue(ready["snapshotInfo"]["heapDump"]["marked"].asBoolean(), ready["snapshotInfo"].toString())

        // The workload's hot method must be the top cpu hotspot.
        assertEquals("Workload.hotMethod", server.query("performance.hotspots", ".hotspots[0].method", mapOf("subsystem" to "cpu"))["result"].asString())
        assertTrue(server.query("allocation.hotspots", ".hotspots|length")["result"].asInt() > 0)
        // Sums blockCount over the entries named java.lang.Object; contended monitors must have
        // produced blocking.
        assertTrue(server.query("monitor.stats", "[.stats[]|select(.name==\"java.lang.Object\")|.blockCount]|add")["result"].asInt() > 0)
        // cpu recording alone keeps blocked events of 20 ms and more; the blocking threshold of recordMonitors is 500 µs
        assertTrue(server.query("monitor.history", "[.events[]|select(.type==\"blocked\")|.durationMicros]|min")["result"].asInt() < 20_000)
        // Exactly one thread dump, labelled "first" by the action above.
        assertEquals("[\"first\"]", server.query("threads.dumps", "[.dumps[].label]")["result"].toString())
        assertEquals("[\"mem\"]", server.query("mbean.snapshots", "[.snapshots[].label]")["result"].toString())
        // The loaded monitor.current must hold as many events as the live monitorDump reported.
        assertEquals(monitorEvents, server.query("monitor.current", ".eventCount")["result"].asInt())
        assertTrue(server.query("heap.classes", ".heapDumpStats.objectCount")["result"].asInt() > 0)
    }

    @Test
    fun `recordAllocations records no cpu data and create_heap_dump of the session's pid dumps inside it`() {
        assertEquals("recording", server.attach(mapOf("recordAllocations" to true)))
        Thread.sleep(1500)
        // A heap dump of the pid the session is attached to answers "dumping_heap" and stays in
        // the session, so the allocation data survives alongside the heap.
        assertEquals("dumping_heap", server.callToolJson("create_heap_dump", mapOf("pid" to workload.pid()))["status"].asString())
        val ready = server.awaitReady()
        assertEquals("data_ready", ready["status"].asString(), ready.toString().take(1000))
        assertTrue(server.query("allocation.hotspots", ".hotspots|length")["result"].asInt() > 0)
        assertTrue(server.query("heap.classes", ".heapDumpStats.objectCount")["result"].asInt() > 0)
        // Uses callTool rather than query so the error text can be checked.
        val cpu = server.callTool("query", mapOf("dataset" to "performance.hotspots", "expression" to ".", "args" to mapOf("subsystem" to "cpu")))
        assertTrue(cpu.startsWith("ERROR: ") && cpu.contains("does not contain cpu data"), cpu)
    }

    @Test
    fun `prepare_profiling connects the started JVM, counts down the delay, records the maximum duration with a timer trigger`() {
        // Timer trigger every second with count 2, so two thread dumps labelled "tick" are
        // expected; startDelay and maximumDuration let the recording start late and end by itself.
        val prepared = server.callToolJson("prepare_profiling", mapOf(
            "startDelay" to 2, "maximumDuration" to 3,
            "recordingConfig" to mapOf("triggers" to listOf(mapOf(
                "on" to "timer", "intervalSeconds" to 1, "count" to 2, "actions" to listOf(mapOf("type" to "threadDump", "label" to "tick")),
            ))),
        ))
        assertEquals("prepared", prepared["status"].asString())
        // The returned vmParameter is split on spaces into arguments for a newly started Workload
        // JVM.
        val jvm = Fixtures.startWorkload(60, prepared["vmParameter"].asString().split(" "))
        try {
            // Collects "status: explanation" for every poll, both for the checks below and for
            // failure messages.
            val seen = mutableListOf<String>()
            // Polls every 300 ms for up to two minutes, often enough to see the "started" phase
            // during the delay.
            val end = System.nanoTime() + TimeUnit.MINUTES.toNanos(2)
            while (System.nanoTime() < end) {
                val status = server.callToolJson("check_status")
                seen += status["status"].asString() + ": " + status["explanationForUser"].asString()
                if (status["status"].asString() in setOf("data_ready", "error")) break
                Thread.sleep(300)
            }
            assertTrue(seen.last().startsWith("data_ready"), seen.toString())
            assertTrue(seen.any { it.startsWith("started: Connected to the JVM. Recording is delayed for another") }, seen.toString())
            assertTrue(seen.any { it.startsWith("recording: Recording has been started and will continue for") }, seen.toString())
            // Two entries, as count 2 limits the timer trigger to two firings.
            assertEquals("[\"tick\",\"tick\"]", server.query("threads.dumps", "[.dumps[].label]")["result"].toString())
            assertEquals("Workload.hotMethod", server.query("performance.hotspots", ".hotspots[0].method", mapOf("subsystem" to "cpu"))["result"].asString())
            assertTrue(jvm.isAlive, "the maximum duration ends the recording, not the JVM")
        } finally {
            jvm.destroy()
        }
    }

    @Test
    fun `prepare_profiling without a maximum duration loads the recording of a JVM that ends by itself`() {
        // No maximum duration is given, so the recording can only end when the JVM exits.
        val jvm = Fixtures.startWorkload(4, server.callToolJson("prepare_profiling")["vmParameter"].asString().split(" "))
        try {
            // The JVM must exit with code 0 within 60 seconds.
            assertTrue(jvm.waitFor(60, TimeUnit.SECONDS) && jvm.exitValue() == 0, "the JVM ends with its program")
            val ready = server.awaitReady()
            assertEquals("data_ready", ready["status"].asString(), ready.toString().take(1000))
            assertEquals("Workload.hotMethod", server.query("performance.hotspots", ".hotspots[0].method", mapOf("subsystem" to "cpu"))["result"].asString())
        } finally {
            jvm.destroy()
        }
    }

    @Test
    fun `outside a live session and before recording the live tools refuse, closing a prepared session cancels it`() {
        // A separate server, started with zendeno.mcpKeepTempFiles set, so its sessions do not
        // replace the shared one.
        McpServerProcess(systemProperties = mapOf("zendeno.mcpKeepTempFiles" to "true")).use { fresh ->
            fresh.initialize()
            // No session exists yet on this server.
            val none = fresh.callTool("attached_action", mapOf("action" to "threadDump"))
            assertTrue(none.startsWith("ERROR: ") && none.contains("attached_action requires a live session"), none)

            // The first vmParameter is kept to start a JVM with it after the session is cancelled.
            val first = fresh.callToolJson("prepare_profiling")["vmParameter"].asString()
            val stop = fresh.callToolJson("check_status", mapOf("stopRecording" to true))
            // Stopping before the JVM has connected leaves the session in "prepared".
            assertEquals("prepared", stop["status"].asString())
            assertTrue(stop["explanationForUser"].asString().startsWith("Could not stop recording. The JVM has not been started yet."), stop.toString())
            val early = fresh.callTool("attached_action", mapOf("action" to "threadDump"))
            // A prepared session without a running recording gives a different error than no
            // session at all.
            assertTrue(early.startsWith("ERROR: ") && early.contains("requires a running recording session"), early)

            // A new session closes the prepared one before its JVM starts.
            fresh.callToolJson("prepare_profiling")
            // Takes the text between the first '=' and the next space; for "x=/a/b y" that is the
            // directory /a/b.
            val directory = File(first.substringAfter("=").substringBefore(" "))
            try {
                // The marker file jvm_cancelled must appear in the first session's directory once
                // the second prepare_profiling has replaced that session.
                assertTrue(File(directory, "jvm_cancelled").isFile)
                // Starts a JVM with the cancelled session's parameters; it must still run to a
                // normal exit.
                val jvm = Fixtures.startWorkload(1, first.split(" "))
                assertTrue(jvm.waitFor(60, TimeUnit.SECONDS) && jvm.exitValue() == 0)
                assertFalse(File(directory, "jvm_started").exists(), "the agent of a cancelled session must not start")
                // The status is that of the second, still prepared session.
                assertEquals("prepared", fresh.callToolJson("check_status")["status"].asString())
            } finally {
                // Deletes the parent of the session directory even when an assertion fails.
                directory.parentFile.deleteRecursively()
            }
        }
    }
}
