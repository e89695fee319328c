/*
 * Starts a second JVM running HeapDumpTarget once for the whole class, waits for its "ready" line,
 * and destroys it after the last test. Each test starts its own MCP server process, initializes it
 * and drives list_jvms, create_heap_dump, check_status and query against that target.
 * create_heap_dump is only accepted by the tool, so the tests poll check_status through
 * awaitStatus until it leaves the pending states. The heap tests then search heap.classes for the
 * Retained class name. The container tests run only when the first executable docker on PATH
 * contains the text "pretend container".
 */
package com.zendeno.frontend.mcp

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.io.File
import java.util.concurrent.TimeUnit

/** A JVM for list_jvms and create_heap_dump: keeps instances of its own class alive. */
object HeapDumpTarget {
    /**
     * Its class name is what the heap tests search for in heap.classes, so instances of it must be
     * alive in the target's heap.
     */
    class Retained(val index: Int, val label: String)

    /**
     * The static list keeps every Retained reachable, so the 2000 objects are still in the heap
     * when it is dumped.
     */
    @JvmStatic
    val kept = ArrayList<Retained>()

    @JvmStatic
    fun main(args: Array<String>) {
        /**
         * Fills kept with indexes 0 to 1999, labelled "retained-0" to "retained-1999", before the
         * ready line is printed.
         */
        repeat(2000) { kept += Retained(it, "retained-$it") }
        /**
         * startTarget blocks until it reads this exact line, so the tests only run once kept is
         * full.
         */
        println("ready")
        /**
         * Output to the pipe may be buffered, and without the flush the line could stay unsent
         * while the process sleeps, leaving startTarget blocked.
         */
        System.out.flush()
        /**
         * Keeps the process alive far longer than the tests need; stopTarget ends it earlier.
         */
        Thread.sleep(TimeUnit.MINUTES.toMillis(10))
    }
}

/** list_jvms and create_heap_dump against a real JVM started by the test. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JvmToolsTest {
    private lateinit var target: Process

    @BeforeAll
    fun startTarget() {
        // Uses the java launcher of the JVM that runs the tests.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Passing the test classpath lets the child find HeapDumpTarget; stderr is merged so any
        // error output shows up as the first line and fails the check below.
        target = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), HeapDumpTarget::class.java.name)
            .redirectErrorStream(true).start()
        // If the child fails to start or prints something else first, readLine returns another
        // line or null and the assertion fails.
        assertEquals("ready", target.inputStream.bufferedReader().readLine())
    }

    @AfterAll
    fun stopTarget() {
        target.destroy()
        // Waits at most 30 seconds for the destroyed process to exit.
        target.waitFor(30, TimeUnit.SECONDS)
    }

    /** Polls check_status until the session leaves the pending states. */
    private fun McpServerProcess.awaitStatus(): String {
        // Three-minute deadline on System.nanoTime.
        val end = System.nanoTime() + TimeUnit.MINUTES.toNanos(3)
        while (System.nanoTime() < end) {
            val status = callToolJson("check_status")["status"].asString()
            // Any status other than the three pending ones is returned, including "error" and
            // "no_session".
            if (status !in setOf("attaching", "dumping_heap", "loading")) return status
            Thread.sleep(500)
        }
        // Throws an IllegalStateException once the deadline passes.
        error("session still pending")
    }

    /**
     * Walks the PATH entries in order and takes the first executable docker file; a missing PATH,
     * no executable docker or text without the marker all give false.
     */
    private fun dockerStandInOnPath() = System.getenv("PATH").orEmpty().split(File.pathSeparator)
        .map { File(it, "docker") }.firstOrNull { it.canExecute() }?.readText()?.contains("pretend container") == true

    @Test
    fun `list_jvms lists the running JVM with its pid and command line`() {
        McpServerProcess().use { server ->
            server.initialize()
            val answer = server.callToolJson("list_jvms")
            // The list can hold other JVMs, so the entry is picked by the target's pid.
            val jvm = answer["jvms"].values().firstOrNull { it["pid"].asLong() == target.pid() }
            assertTrue(jvm != null, answer.toString())
            assertTrue(jvm!!["description"].asString().contains(HeapDumpTarget::class.java.name), jvm.toString())
            assertEquals("attach", answer["suggestedNextTools"].asString())
        }
    }

    @Test
    fun `create_heap_dump of a pid dumps and loads the heap`() {
        McpServerProcess().use { server ->
            server.initialize()
            // The answer is not checked here; the final state comes from awaitStatus.
            server.callToolJson("create_heap_dump", mapOf("pid" to target.pid()))
            assertEquals("data_ready", server.awaitStatus())
            // Expression "." returns the whole dataset; only its first 2000 characters go into a
            // failure message.
            val classes = server.callTool("query", mapOf("dataset" to "heap.classes", "expression" to "."))
            assertTrue(classes.contains(HeapDumpTarget.Retained::class.java.name), classes.take(2000))
        }
    }

    @Test
    fun `create_heap_dump of an unknown pid ends in an error`() {
        // Counts down from 999999 to the first pid with no live process, for example 999999 itself
        // when it is free.
        val unused = generateSequence(999_999L) { it - 1 }.first { ProcessHandle.of(it).isEmpty }
        McpServerProcess().use { server ->
            server.initialize()
            server.callToolJson("create_heap_dump", mapOf("pid" to unused))
            assertEquals("error", server.awaitStatus())
            assertTrue(server.callTool("check_status").contains("Could not find the PID $unused"))
        }
    }

    @Test
    fun `create_heap_dump without pid or container is a tool error`() {
        McpServerProcess().use { server ->
            server.initialize()
            // Loads an empty snapshot first, so a session exists when the failing call is made.
            server.callTool("load_snapshot", mapOf("filePath" to Fixtures.jps("empty", "{}").path))
            server.awaitReady()
            val answer = server.callTool("create_heap_dump")
            assertTrue(answer.startsWith("ERROR: ") && answer.contains("Must supply either a pid or a containerNameOrId"), answer)
            // The loaded session was closed for the new one, which failed: no session is left.
            assertEquals("no_session", server.callToolJson("check_status")["status"].asString())
        }
    }

    @Test
    fun `an unknown container is a tool error for list_jvms and an error state for create_heap_dump`() {
        // Skips rather than fails when the scripted docker is not first on PATH.
        assumeTrue(dockerStandInOnPath(), "the stand-in docker (stubs/install/bin) is not first on PATH")
        McpServerProcess().use { server ->
            server.initialize()
            // list_jvms reports the unknown container as a tool error at once, while
            // create_heap_dump below is accepted and only ends in the error state.
            val answer = server.callTool("list_jvms", mapOf("containerNameOrId" to "no-such-container"))
            assertTrue(answer.startsWith("ERROR: ") && answer.contains("Cannot find container with name or id 'no-such-container'"), answer)
            server.callToolJson("create_heap_dump", mapOf("containerNameOrId" to "no-such-container"))
            assertEquals("error", server.awaitStatus())
        }
    }

    @Test
    fun `the pretend container lists and dumps the same JVM`() {
        assumeTrue(dockerStandInOnPath(), "the stand-in docker (stubs/install/bin) is not first on PATH")
        // The container name comes from the environment, defaulting to "zendeno-pretend".
        val container = System.getenv("ZENDENO_PRETEND_CONTAINER") ?: "zendeno-pretend"
        McpServerProcess().use { server ->
            server.initialize()
            val answer = server.callToolJson("list_jvms", mapOf("containerNameOrId" to container))
            assertTrue(answer["jvms"].values().any { it["pid"].asLong() == target.pid() }, answer.toString())
            // Names both the container and the target's pid, so the dump is of the same JVM found
            // by list_jvms.
            server.callToolJson("create_heap_dump", mapOf("containerNameOrId" to container, "pid" to target.pid()))
            assertEquals("data_ready", server.awaitStatus())
            val classes = server.callTool("query", mapOf("dataset" to "heap.classes", "expression" to "."))
            assertTrue(classes.contains(HeapDumpTarget.Retained::class.java.name), classes.take(2000))
        }
    }
}
