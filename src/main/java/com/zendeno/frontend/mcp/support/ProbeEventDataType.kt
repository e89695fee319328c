package com.zendeno.frontend.mcp.support

/** Data of one probe event query, selected by subsystem. */
data class ProbeEventDataType(val subsystem: Subsystem) : SessionVariant
