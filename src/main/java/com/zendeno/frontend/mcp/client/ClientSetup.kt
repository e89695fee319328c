package com.zendeno.frontend.mcp.client

import com.zendeno.frontend.mcp.McpMain

/** Prepares the client side of the server: the data directory that holds the session files. */
object ClientSetup {
    fun prepare() {
        McpMain.dataDir().mkdirs()
    }
}
