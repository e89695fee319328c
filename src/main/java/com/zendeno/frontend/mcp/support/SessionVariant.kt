package com.zendeno.frontend.mcp.support

/**
 * Sealed marker interface implemented by a fixed set of types in this package.
 */
sealed interface SessionVariant
