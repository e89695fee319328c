/*
 * Runs the server as a child process and checks how its command line ends. A full session runs
 * initialize, tools/list and resources/list, then exits with status 0 once standard input closes.
 * The help option prints the usage and exits with 0. An install directory property that names a
 * missing or empty directory exits with 1 and an error on standard error.
 */
package com.zendeno.frontend.mcp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class McpCommandLineTest {
    @Test
    fun `server answers initialize, lists its tools and resources and ends with status 0 on EOF`() {
        McpServerProcess().use { server ->
            assertEquals("ZendeNo", server.initialize()["serverInfo"]["name"].asString())
            server.request("tools/list")
            val uris = server.request("resources/list")["resources"].values().map { it["uri"].asString() }
            assertTrue("zendeno://probes/custom" in uris, uris.toString())
            assertEquals(0, server.closeInputAndWait())
        }
    }

    @Test
    fun `help prints the usage and exits 0`() {
        McpServerProcess("--help").use { server ->
            val output = server.process.inputStream.bufferedReader().readText()
            assertTrue(output.contains("Usage: jpmcp"), output)
            assertEquals(0, server.closeInputAndWait())
        }
    }

    @Test
    fun `a missing agent installation exits 1 with the error`() {
        val empty = Files.createTempDirectory("install")
        // The first path does not exist and the second is the new, empty temporary directory, and
        // both must fail the same way. Each run gets its own server process, which the use block
        // closes.
        for (installDir in listOf(empty.resolve("missing"), empty)) {
            McpServerProcess(systemProperties = mapOf("zendeno.installDir" to installDir.toString())).use { server ->
                assertEquals(1, server.closeInputAndWait(), installDir.toString())
                assertTrue(server.stderr().contains("installation was not found"), server.stderr())
            }
        }
    }
}
