package com.zendeno.frontend.mcp.client

import io.modelcontextprotocol.server.McpSyncServerExchange

/** The channel to the MCP client of the tool call being handled. */
class ExchangeClientChannel(val exchange: McpSyncServerExchange)

object ClientChannels {
    @Volatile
    var current: ExchangeClientChannel? = null
        private set

    fun bind(channel: ExchangeClientChannel) {
        current = channel
    }
}
