package com.zendeno.frontend.mcp.support

import kotlin.time.Duration

/** The session that tools query. */
abstract class SnapshotSession {
    @Volatile
    var progressMessage: String? = null

    abstract fun scheduleLoad()

    abstract fun hibernateAfter(timeout: Duration)

    abstract fun close()
}
