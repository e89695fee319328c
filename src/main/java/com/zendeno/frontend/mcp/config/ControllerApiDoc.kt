package com.zendeno.frontend.mcp.config

import com.zendeno.frontend.mcp.BundledTextResource

/** The Controller API reference for application code that drives recording itself. */
object ControllerApiDoc : BundledTextResource(
    uri = "zendeno://api/controller",
    name = "controller-api",
    title = "Controller API",
    description = "API reference of the Controller API for the profiled application's own code: starting and stopping " +
        "recordings and saving snapshots from the application, for example when a rare error occurs. " +
        "Read this before changing application code to drive recording.",
    resourcePath = "/com/zendeno/frontend/mcp/api/controller-api.md",
    fallback = "Controller API reference unavailable in this installation. The Controller API lets the profiled " +
        "application start and stop recordings and save snapshots from its own code.",
)
