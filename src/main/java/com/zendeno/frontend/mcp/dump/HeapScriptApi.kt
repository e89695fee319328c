/*
 * Exposes the heap script API reference as a bundled text resource, addressed by a zendeno URI and
 * read from a classpath path.
 */
package com.zendeno.frontend.mcp.dump

import com.zendeno.frontend.mcp.BundledTextResource

/**
 * The fallback text gives a short summary of both script kinds and their (scriptContext,
 * heapObject) parameters.
 */
object HeapScriptApi : BundledTextResource(
    uri = "zendeno://api/heap-scripts",
    name = "heap-script-api",
    title = "Heap dump script API",
    description = "Java script API for the filterScript parameter of heap.instances and " +
        "heap.sizes and the groupScript parameter of the custom_grouping inspection: script " +
        "signatures, the heap object model and limitations. Read this before writing a heap " +
        "script.",
    resourcePath = "/com/zendeno/frontend/mcp/heap/heap-api.md",
    fallback =
    "Heap script API reference unavailable in this installation. " +
        "filterScript takes a boolean Java script per heap object, groupScript a Java script " +
        "that returns the group key string, both with parameters (scriptContext, heapObject).",
)
