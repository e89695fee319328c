/*
 * Starts the server's main class in a fresh JVM on the test class path and speaks JSON-RPC to it.
 * Each message is one JSON line on the child's standard input, and answers are read line by line
 * from its standard output. request numbers each call and skips lines until the answer with that
 * id arrives; initialize, callTool, callToolJson, awaitReady and query all build on it. Standard
 * error goes to a log file under target/server-logs named by process id, which stderr reads back.
 * closeInputAndWait ends a session through end of file, and close destroys the process.
 */
package com.zendeno.frontend.mcp

import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

/** The real server as a separate process, spoken to over its standard input and output. */
class McpServerProcess(vararg args: String, systemProperties: Map<String, String> = emptyMap()) : AutoCloseable {
    private val mapper = JsonMapper.builder().build()
    val process: Process = start(args.toList(), systemProperties)
    private val reader = BufferedReader(InputStreamReader(process.inputStream))
    /**
     * Ids start at 1 and grow by one per request, so each answer can be matched to the call that
     * asked for it.
     */
    private var nextId = 1

    fun request(method: String, params: Map<String, Any?> = emptyMap()): JsonNode {
        val id = nextId++
        send(mapOf("jsonrpc" to "2.0", "id" to id, "method" to method, "params" to params))
        // Lines with another id are skipped until the matching answer comes. A line without an id,
        // such as a notification, reads as -1 through path and is skipped too. If the server
        // closes its output first, readLine gives null and the call fails with the captured
        // stderr.
        while (true) {
            val line = reader.readLine() ?: error("server closed its output; stderr: ${stderr()}")
            val answer = mapper.readTree(line)
            if (answer.path("id").asInt(-1) == id) {
                // An error member fails the test and names the method; otherwise the result member
                // is returned.
                check(!answer.has("error")) { "$method failed: ${answer["error"]}" }
                return answer["result"]
            }
        }
    }

    /**
     * Once the initialize answer arrives, the initialized notification is sent without an id, so
     * no answer is awaited for it.
     */
    fun initialize(): JsonNode = request(
        "initialize",
        mapOf("protocolVersion" to "2025-06-18", "capabilities" to emptyMap<String, Any>(), "clientInfo" to mapOf("name" to "test", "version" to "1")),
    ).also { send(mapOf("jsonrpc" to "2.0", "method" to "notifications/initialized")) }

    /** The text of a tools/call result, with "ERROR: " in front when the result is an error. */
    fun callTool(name: String, arguments: Map<String, Any?> = emptyMap()): String {
        val result = request("tools/call", mapOf("name" to name, "arguments" to arguments))
        // The text of every content item is joined with newlines, so a result with several items
        // becomes one string.
        val text = result["content"].joinToString("\n") { it["text"].asString() }
        return if (result.path("isError").asBoolean(false)) "ERROR: $text" else text
    }

    /**
     * Parses the tool text as JSON and first fails on an error result, so callers never parse an
     * error message.
     */
    fun callToolJson(name: String, arguments: Map<String, Any?> = emptyMap()): JsonNode =
        mapper.readTree(callTool(name, arguments).also { check(!it.startsWith("ERROR: ")) { it } })

    /** Calls check_status until the session leaves the pending states; returns its last answer. */
    fun awaitReady(timeoutSeconds: Long = 120): JsonNode {
        // The deadline is in nanoseconds: the default of 120 s is 120 000 000 000 ns. When it
        // passes, the last status is returned as it is, and the caller's own check of the status
        // reports the timeout.
        val deadline = System.nanoTime() + timeoutSeconds * 1_000_000_000
        while (true) {
            val status = callToolJson("check_status")
            if (status["status"].asString() !in PENDING || System.nanoTime() > deadline) return status
            Thread.sleep(500)
        }
    }

    /** The result of a query tool call as JSON ("ERROR: ..." text fails the test). */
    fun query(dataset: String, expression: String = ".", args: Map<String, Any?> = emptyMap()): JsonNode =
        callToolJson("query", mapOf("dataset" to dataset, "expression" to expression, "args" to args))

    private fun send(message: Map<String, Any?>) {
        // A newline ends each message. flush pushes it through the pipe at once, because request
        // then blocks reading the answer.
        process.outputStream.write((mapper.writeValueAsString(message) + "\n").toByteArray())
        process.outputStream.flush()
    }

    fun closeInputAndWait(): Int {
        // Closing standard input gives the server end of file, and the test expects it to stop on
        // that. The wait is capped at 60 s before the exit code is read.
        process.outputStream.close()
        check(process.waitFor(60, TimeUnit.SECONDS)) { "server did not stop" }
        return process.exitValue()
    }

    fun stderr(): String = stderrFile.readText()

    /**
     * The name carries the process id, matching the rename done in start.
     */
    private val stderrFile: File get() = File(logDir, "server-${process.pid()}.log")

    private fun start(args: List<String>, systemProperties: Map<String, String>): Process {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val command = listOf(java, "-cp", System.getProperty("java.class.path")) +
            systemProperties.map { (k, v) -> "-D$k=$v" } + "com.zendeno.frontend.mcp.McpMain" + args
        // The process id exists only after start, so the log is created under a temporary name,
        // handed to redirectError, and then renamed to the name stderrFile looks for.
        val log = File.createTempFile("server", ".log", logDir)
        val started = ProcessBuilder(command).redirectError(log).start()
        log.renameTo(File(logDir, "server-${started.pid()}.log"))
        return started
    }

    /**
     * destroy ends the process even mid-session. The result of the 30 s wait is not checked.
     */
    override fun close() {
        process.destroy()
        process.waitFor(30, TimeUnit.SECONDS)
    }

    companion object {
        /**
         * Statuses on which awaitReady keeps polling; any other status ends the wait.
         */
        private val PENDING = setOf("prepared", "started", "attaching", "dumping_heap", "stop_pending", "loading")
        private val logDir = File("target/server-logs").apply { mkdirs() }
    }
}
