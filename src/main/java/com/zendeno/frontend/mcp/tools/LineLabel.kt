package com.zendeno.frontend.mcp.tools

import com.zendeno.core.telemetry.TelemetryLine

/** Returns the label of a telemetry line or its name if the label is blank. */
internal val TelemetryLine.lineLabel: String get() = label().text().ifBlank { name() }
