package com.zendeno.frontend.mcp.support

/**
 * Data of one query session: an optional subsystem, the view type and id,
 * and the cache key.
 */
data class QueryDataType(
    val subsystem: Subsystem?,
    val viewType: Enum<*>,
    val viewId: Int,
    val cacheKey: String,
) : SessionVariant
