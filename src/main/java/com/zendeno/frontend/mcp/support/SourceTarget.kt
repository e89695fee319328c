package com.zendeno.frontend.mcp.support

import com.zendeno.shared.model.MethodReference

/**
 * A method together with the label to show for it.
 */
class SourceTarget(
    val method: MethodReference,
    val label: String,
)
