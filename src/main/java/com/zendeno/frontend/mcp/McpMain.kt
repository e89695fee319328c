package com.zendeno.frontend.mcp

import java.io.File
import java.util.logging.ConsoleHandler
import java.util.logging.Logger

/**
 * The entry point: runs [McpCommandLine] with the process's real standard output as the MCP
 * channel.
 */
object McpMain {
    /**
     * The server's own files live below this directory, so load_snapshot refuses files from it.
     */
    val jvmTempDir: File = File(System.getProperty("java.io.tmpdir"), "zendeno")

    /** Holds the per-process session directories. */
    fun dataDir(): File = File(jvmTempDir, "mcp")

    /**
     * Logging goes through [LogFormatter] to standard error, and System.out is pointed there as
     * well, so standard output carries only MCP JSON.
     */
    fun setup() {
        System.setOut(System.err)
        val rootLogger = Logger.getLogger("")
        rootLogger.handlers.forEach { rootLogger.removeHandler(it) }
        rootLogger.addHandler(ConsoleHandler().apply { formatter = LogFormatter() })
    }

    @JvmStatic
    fun main(args: Array<String>) {
        McpCommandLine(System.out).execute(args)
    }
}
