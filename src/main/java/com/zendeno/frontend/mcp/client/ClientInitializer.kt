package com.zendeno.frontend.mcp.client

import com.zendeno.cli.CommandLine
import com.zendeno.frontend.mcp.McpMain

/** Runs for the "init" option: sets up the client and tells where its data lives. */
object ClientInitializer {
    fun initialize() {
        ClientSetup.prepare()
        CommandLine.out.println("Initialized the data directory ${McpMain.dataDir().absolutePath}")
    }
}
