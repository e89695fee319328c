package com.zendeno.frontend.mcp.support

import com.zendeno.shared.model.MethodReference

/**
 * A method together with the script code run for it.
 */
class SourceTarget(
    val method: MethodReference,
    val script: String,
)
