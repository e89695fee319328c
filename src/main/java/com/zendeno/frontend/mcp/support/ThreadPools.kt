/*
 * Holds shared executors, created once when the object is first used, and a helper that starts a
 * standalone daemon thread for background work.
 */
package com.zendeno.frontend.mcp.support

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object ThreadPools {
    /**
     * Uses the default thread factory, so its threads are non-daemon and can keep the JVM running.
     */
    val cachedPool: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Every thread gets the same name, so thread dumps cannot tell them apart.
     */
    val analysisPool: ExecutorService =
        Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "mcp-analysis").apply { isDaemon = true }
        }

    val singlePool: ExecutorService = Executors.newSingleThreadExecutor()

    val schedulerPool: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "mcp-scheduler").apply { isDaemon = true }
        }

    /**
     * Starts a new thread on each call instead of using any pool.
     */
    fun startDaemon(name: String, block: () -> Unit) {
        Thread({ block() }, name).apply {
            isDaemon = true
            start()
        }
    }
}
