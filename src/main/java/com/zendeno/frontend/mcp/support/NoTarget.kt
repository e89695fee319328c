package com.zendeno.frontend.mcp.support

/** Singleton [SessionVariant] that carries no data. */
object NoTarget : SessionVariant
