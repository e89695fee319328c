package com.zendeno.frontend.mcp.probedocs

import com.zendeno.frontend.mcp.BundledTextResource

/** The custom-probe briefing (decision, subsystem forms, build and deployment). */
object CustomProbesDoc : BundledTextResource(
  uri = "zendeno://probes/custom",
  name = "custom-probes",
  title = "Custom probes",
  description = "Custom probes of the profiled application: what they are, embedded vs injected, when not to write one, " +
                "build setup, deployment and recording as custom:<fully qualified probe class name> subsystems. " +
                "Read this before recording or writing a custom probe.",
  resourcePath = "/com/zendeno/frontend/mcp/probe/custom-probes-overview.md",
  fallback = "Custom probes overview unavailable in this installation. Custom probes of the profiled " +
                    "application (embedded or injected probe API) are recorded and queried as custom:<fully qualified probe class name> subsystems.")
