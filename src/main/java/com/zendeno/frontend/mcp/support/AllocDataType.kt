/*
 * Holds the settings that describe one allocation data session variant.
 */
package com.zendeno.frontend.mcp.support

import com.zendeno.core.model.aggregation.AggregationType

data class AllocDataType(
    val heap: Boolean,
    val view: ViewMode,
    val scope: String,
    val aggregation: AggregationType,
) : SessionVariant
