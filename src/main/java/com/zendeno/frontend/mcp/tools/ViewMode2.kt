package com.zendeno.frontend.mcp.tools

/**
 * Only constants; reordering them changes their ordinal values.
 */
enum class ViewMode2 {

    STATS,

    TIMELINE,

    HISTORY,

    GRAPH,

    CURRENT,
}
