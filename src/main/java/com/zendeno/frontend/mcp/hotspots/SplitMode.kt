/*
 * Lists split modes, each of which yields its lowercase constant name, e.g. "url_split".
 */
package com.zendeno.frontend.mcp.hotspots

enum class SplitMode {
    URL_SPLIT,
    RMI_SPLIT,
    KAFKA_SPLIT,
    CUSTOM_SPLIT,
    METHOD_SPLIT,
    JAVASCRIPT_SPLIT,
    EXECUTION_SITE,
    CAPPED_SPLIT,
    CONSOLIDATED,
    ;

    fun lowerName() = name.lowercase()
}
