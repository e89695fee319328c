package com.zendeno.frontend.mcp.probedocs

import com.zendeno.frontend.mcp.BundledTextResource

/** The embedded-probe API reference (`com.zendeno.api.probe.embedded`). */
object EmbeddedProbeApiDoc : BundledTextResource(
  uri = "zendeno://api/probe-embedded",
  name = "probe-embedded-api",
  title = "Embedded probe API",
  description = "API reference of com.zendeno.api.probe.embedded for embedded custom probes: the probe base classes " +
                "PayloadProbe and SplitProbe, the measurement entry points Payload and Split and the telemetry annotations. " +
                "Read this before writing an embedded probe.",
  resourcePath = "/com/zendeno/frontend/mcp/probe/probe-embedded.md",
  fallback = "Embedded probe API reference unavailable in this installation. The embedded probe API is " +
                    "com.zendeno.api.probe.embedded in the com.zendeno:zendeno-probe-embedded artifact.")
