package com.zendeno.frontend.mcp.tools

/** A rendered view of a recorded probe dataset: raw events, a distribution, a timeline, or control objects. */
enum class ProbeView { EVENTS, HISTOGRAM, TIMELINE, CONTROL_OBJECTS }
