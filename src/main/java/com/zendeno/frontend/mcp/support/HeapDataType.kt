/*
 * Identifies a heap view by its query type, view id and cache key.
 */
package com.zendeno.frontend.mcp.support

data class HeapDataType(
    val viewType: HeapQueryType,
    val viewId: Int,
    val cacheKey: String
) : SessionVariant
