/*
 * Wraps tool handlers so each call runs on a shared cached pool while the request thread waits,
 * first up to the timeout and then by polling every 100 ms. While it polls, it sends a progress
 * notification about every five seconds if the client supplied a progress token. A finished task
 * becomes a CallToolResult, with structured content when the result is a JsonNode. A ToolException
 * becomes an error result carrying its message, and any other throwable is logged and reported as
 * an error result. Request meta keys or a system property can simulate a failure or a slow
 * response.
 */
package com.zendeno.frontend.mcp

import com.zendeno.frontend.mcp.client.ClientChannels
import com.zendeno.frontend.mcp.client.ExchangeClientChannel
import com.zendeno.frontend.mcp.support.ThreadPools
import com.zendeno.frontend.mcp.support.ToolException
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.spec.McpSchema
import tools.jackson.databind.JsonNode
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Creates MCP tool specifications whose calls run on a background executor.
 * While a call runs longer than the given timeout, progress is reported to the client.
 */
class McpToolSpecs {
    private val executor = ThreadPools.cachedPool

    fun createToolSpecification(
        tool: McpSchema.Tool,
        timeout: Int,
        block: (McpSyncServerExchange, McpSchema.CallToolRequest) -> Any?,
    ): McpServerFeatures.SyncToolSpecification =
        McpServerFeatures.SyncToolSpecification(tool) { exchange, request ->
            try {
                ClientChannels.bind(ExchangeClientChannel(exchange))
                // Clearing the session's progress message first keeps a message left over from an
                // earlier call out of this call's notifications.
                ZendeNoMcpServer.currentSession?.progressMessage = null

                // Slow-response simulation is on when the system property is true, or when the
                // request meta maps the key to the exact string "true".
                val simulateSlowResponse = simulateSlowResponse || request.meta()?.get(SIMULATE_SLOW_RESPONSE_KEY) == "true"

                val future = executor.submit<Any?> {

                    val simulateError = request.meta()?.get(SIMULATE_ERROR_KEY) == "true"
                    if (simulateError) {
                        throw LinkageError("simulated error")
                    }
                    val result = block(exchange, request)
                    if (simulateSlowResponse) {
                        Thread.sleep(30_000)
                    }
                    result
                }

                try {
                    // Any exception is swallowed here, whether a timeout or the task's own
                    // failure. The outcome is read afterwards from the future's state.
                    future.get(timeout.toLong(), TimeUnit.SECONDS)
                } catch (e: Exception) {
                    // timeout reached
                }

                val progressInterval = 5L
                // Starting at minus two intervals makes the first poll, at 0 elapsed seconds,
                // differ by 10, so one notification goes out at once. Later ones follow at 5, 10
                // and so on, counted from the end of the timeout wait.
                var previousTotalDuration = -2 * progressInterval
                val progressToken = request.progressToken()
                val startTime = System.nanoTime()
                while (future.state() == Future.State.RUNNING) {
                    Thread.sleep(100)
                    val totalDuration = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startTime)
                    val progressDiff = totalDuration - previousTotalDuration
                    if (progressDiff >= progressInterval) {
                        previousTotalDuration = totalDuration
                        if (simulateSlowResponse) {
                            ZendeNoMcpServer.logInfo("reporting progress with $progressToken ${totalDuration}")
                        }

                        if (progressToken != null) {
                            val progressMessage = ZendeNoMcpServer.currentSession?.progressMessage
                            exchange.progressNotification(
                                McpSchema.ProgressNotification
                                    .builder(progressToken, totalDuration.toDouble() + 10)
                                    .message(progressMessage ?: "Calculating results")
                                    .build(),
                            )
                        }
                    }
                }
                when (future.state()) {
                    Future.State.SUCCESS -> {
                        val jsonResult = future.resultNow().toString()
                        // Only a JsonNode result becomes structured content. Any other result
                        // leaves structured null and is sent only as its toString text.
                        val structured = if (future.state() == Future.State.SUCCESS) future.resultNow() as? JsonNode else null

                        McpSchema.CallToolResult(listOf(McpSchema.TextContent.builder(jsonResult).build()), false, structured, null)
                    }

                    Future.State.FAILED -> {
                        throw future.exceptionNow()
                    }

                    Future.State.RUNNING -> {
                        throw IllegalStateException("tasks is not supposed to be running")
                    }

                    Future.State.CANCELLED -> {
                        throw IllegalStateException("the task was cancelled internally")
                    }
                }
            } catch (e: ToolException) {
                // A ToolException is returned to the client as an error result and is not logged.
                McpSchema.CallToolResult(listOf(McpSchema.TextContent.builder(e.message).build()), true, null, null)
            } catch (e: Throwable) {
                ZendeNoMcpServer.logError(e)
                McpSchema.CallToolResult(listOf(McpSchema.TextContent.builder("An error occurred while processing the request: $e").build()), true, null, null)
            }
        }

    companion object {
        private const val SIMULATE_SLOW_RESPONSE_KEY = "zendeno.simulateSlowResponse"
        private const val SIMULATE_ERROR_KEY = "zendeno.simulateError"
        /**
         * This is read once, when the companion is initialized. parseBoolean gives false when the
         * property is unset.
         */
        private val simulateSlowResponse = java.lang.Boolean.parseBoolean(System.getProperty(SIMULATE_SLOW_RESPONSE_KEY))
    }
}
