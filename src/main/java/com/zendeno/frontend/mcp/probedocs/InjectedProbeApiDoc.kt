package com.zendeno.frontend.mcp.probedocs

import com.zendeno.frontend.mcp.BundledTextResource

/** The injected-probe API reference (`com.zendeno.api.probe.injected`). */
object InjectedProbeApiDoc : BundledTextResource(
  uri = "zendeno://api/probe-injected",
  name = "probe-injected-api",
  title = "Injected probe API",
  description = "API reference of com.zendeno.api.probe.injected for injected custom probes: the @Probe annotation, " +
                "the interception declarations, the injected parameter annotations and the telemetry annotations. " +
                "Read this before writing an injected probe.",
  resourcePath = "/com/zendeno/frontend/mcp/probe/probe-injected.md",
  fallback = "Injected probe API reference unavailable in this installation. The injected probe API is " +
                    "com.zendeno.api.probe.injected in the com.zendeno:zendeno-probe-injected artifact.")
