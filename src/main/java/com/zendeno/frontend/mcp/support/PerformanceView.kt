package com.zendeno.frontend.mcp.support

/** The view type of performance data, with its MCP name. */
enum class PerformanceView(val mcpName: String) {
    HOTSPOTS("hotspots"),
    CALL_TREE("call_tree");

    /**
     * Interpolation and printing yield the MCP name, e.g. "call_tree".
     */
    override fun toString() = mcpName
}
