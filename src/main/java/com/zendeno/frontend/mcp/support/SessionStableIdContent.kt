package com.zendeno.frontend.mcp.support

/**
 * Pairs a session variant with an internal id; this is what lookupId returns for a stable
 * id.
 */
data class SessionStableIdContent(val dataType: SessionVariant, val internalId: Int)
