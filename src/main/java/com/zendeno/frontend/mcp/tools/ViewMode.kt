/*
 * Enumerates five view modes: stats, timeline, history, graph, current.
 */
package com.zendeno.frontend.mcp.tools

enum class ViewMode {

    STATS,

    TIMELINE,

    HISTORY,

    GRAPH,

    CURRENT,
}
