package com.zendeno.frontend.mcp.config

import com.zendeno.frontend.mcp.BundledTextResource

/** The script API of the method scripts in recordingConfig.advanced (split methods, complexity methods, script probes). */
object MethodScriptApiDoc : BundledTextResource(
    uri = "zendeno://api/method-scripts",
    name = "method-script-api",
    title = "Method script API",
    description = "Java script API for the scripts of recordingConfig.advanced: splitMethods, complexityMethods and " +
        "scriptProbes. Script parameters, return values and limitations. Read this before writing a method script.",
    resourcePath = "/com/zendeno/frontend/mcp/config/method-script-api.md",
    fallback = "Method script API reference unavailable in this installation. Method scripts are Java code with the " +
        "parameters scriptContext, clazz, currentObject and param0, param1, ... (the declared method parameters in order).",
)
