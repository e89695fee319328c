/*
 * Drives the MCP query tool end to end against one server process. That server is started with a
 * one-second jq budget and loaded with the workload JFR recording before any test runs. Tests call
 * either the server's own query, which returns parsed JSON, or the local helper, which returns the
 * raw tool text so that ERROR prefixes can be checked. The per-class lifecycle shares the server
 * across all tests, so its refusal of repeated queries applies across the whole class.
 */
package com.zendeno.frontend.mcp

import com.zendeno.frontend.mcp.tools.DatasetRegistry
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The query tool's rules and error branches (J7) and the dataset reference resource (R1). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class QueryToolTest {
    /** A short jq budget, so that the budget of expressions without builtins can be seen. */
    private val server = McpServerProcess(systemProperties = mapOf("zendeno.mcpJqTimeoutSeconds" to "1")).apply {
        // The session is initialized before any tool call. awaitReady then waits for the final
        // load status, and check aborts class setup unless that status is data_ready.
        initialize()
        callToolJson("load_snapshot", mapOf("filePath" to Fixtures.workloadJfr.path))
        check(awaitReady()["status"].asString() == "data_ready")
    }

    /**
     * Default args for the helper, so hotspots are read for the cpu subsystem.
     */
    private val cpu = mapOf("subsystem" to "cpu")

    @AfterAll
    fun stop() = server.close()

    /**
     * The extra pairs come after args in mapOf, so a duplicate key among them replaces the earlier
     * entry.
     */
    private fun query(expression: String, dataset: String = "performance.hotspots", vararg extra: Pair<String, Any?>) =
        server.callTool("query", mapOf("dataset" to dataset, "expression" to expression, "args" to cpu, *extra))

    @Test
    fun `jq slices the dataset and a result over limitBytes is truncated with a note`() {
        val top = server.query("performance.hotspots", ".hotspots[0:2] | map(.method)", cpu)["result"]
        assertEquals("Workload.hotMethod", top[0].asString(), top.toString())
        assertEquals(2, top.size())

        val all = server.query("performance.hotspots", ".hotspots | length", cpu)["result"].asInt()
        // The 150-byte limit makes the tool replace the list with an object carrying truncated,
        // totalItems, the items that fit and a note.
        val truncated = server.callToolJson(
            "query", mapOf("dataset" to "performance.hotspots", "expression" to ".hotspots", "args" to cpu, "limitBytes" to 150),
        )["result"]
        assertEquals(true, truncated["truncated"].asBoolean(), truncated.toString())
        assertEquals(all, truncated["totalItems"].asInt())
        assertTrue(truncated["items"].size() < all && truncated["note"].asString().contains("byte budget"), truncated.toString())
    }

    @Test
    fun `the same query repeated is answered unchanged, then refused`() {
        // Counted through: the first call returns the result, and the second and third return
        // unchanged without it. The fourth, sent by the helper with the same cpu args, is refused.
        val expression = ".hotspots | map(.percent)"
        assertTrue(server.query("performance.hotspots", expression, cpu).has("result"))
        repeat(2) {
            val again = server.query("performance.hotspots", expression, cpu)
            assertEquals(true, again["unchanged"].asBoolean(), again.toString())
            assertTrue(!again.has("result"))
        }
        assertTrue(query(expression).startsWith("ERROR: this exact query was already answered"))
    }

    @Test
    fun `unknown datasets, unknown args and jq errors are tool errors`() {
        assertTrue(query(".", dataset = "performance.nothing").startsWith("ERROR: "))
        // No cpu args here: the map holds only the unknown key, and the error lists the valid
        // ones.
        val unknownArg = server.callTool("query", mapOf("dataset" to "performance.hotspots", "expression" to ".", "args" to mapOf("bogus" to 1)))
        assertTrue(unknownArg.startsWith("ERROR: unknown arg 'bogus' - valid args: "), unknownArg)
        assertTrue(query(".hotspots[").startsWith("ERROR: jq compile error"))
        assertTrue(query(".hotspots | .sort_by(.percent)").contains("jq has no method syntax"))
        assertTrue(query("expand(999999)").startsWith("ERROR: jq runtime error: did not find id 999999"))
    }

    @Test
    fun `a builtin-only expression runs without the dataset`() {
        val id = server.query("performance.hotspots", ".hotspots[0].expansionId", cpu)["result"].asLong()
        // heap.classes has no data in a JFR recording, so fetching it would fail.
        val backTrace = server.callToolJson("query", mapOf("dataset" to "heap.classes", "expression" to "expand($id)"))["result"]
        assertTrue(backTrace["method"].asString().startsWith("Workload.hotMethod"), backTrace.toString())
    }

    @Test
    fun `an expression that calls no builtin gets the short time budget`() {
        // The reduce sums twenty million integers without calling any builtin, so it runs under
        // the one-second budget set on the server and must end with this exact timeout message.
        assertEquals("ERROR: jq expression exceeded the time budget, simplify the expression or query a narrower dataset",
            query("reduce range(0; 20000000) as \$i (0; . + \$i)"))
    }

    @Test
    fun `the datasets resource documents every dataset`() {
        val text = server.request("resources/read", mapOf("uri" to "zendeno://datasets"))["contents"][0]["text"].asString()
        assertTrue(text.startsWith("# Datasets and jq builtins"), text.take(200))
        // Each dataset the registry names needs its own level-two heading in the resource text.
        DatasetRegistry.datasetNames.forEach { assertTrue(text.contains("## `$it`"), it) }
        assertTrue(text.contains("expand(expansionId)"))
    }
}
