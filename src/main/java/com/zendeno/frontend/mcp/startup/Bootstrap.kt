package com.zendeno.frontend.mcp.startup

/** Prepares the runtime before the server starts: it has no display. */
object Bootstrap {
    fun prepare() {
        System.setProperty("java.awt.headless", "true")
    }
}
