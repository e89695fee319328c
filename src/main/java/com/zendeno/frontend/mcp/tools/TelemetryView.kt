/*
 * Enumerates the two telemetry views, LIST and SERIES, which callers select between.
 */
package com.zendeno.frontend.mcp.tools

enum class TelemetryView { LIST, SERIES }
