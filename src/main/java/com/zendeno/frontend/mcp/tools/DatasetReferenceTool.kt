package com.zendeno.frontend.mcp.tools

import com.zendeno.frontend.mcp.McpResource

/**
 * Exposes the static dataset reference ([DatasetDocs.buildMarkdown]) as an MCP resource.
 *
 * The content does not change, so it is built lazily once and the same copy is served from
 * every read.
 */
object DatasetReferenceTool : McpResource(
    uri = "zendeno://datasets",
    name = "datasets",
    title = "Dataset reference",
    description = "All datasets of the query tool and the jq builtins for the query expression, with " +
        "arguments, row formats and examples. Static reference, check_status reports the " +
        "session-specific catalog with availability flags.",
) {
    /**
     * The default lazy is synchronized, so buildMarkdown runs at most once, even when reads happen
     * concurrently.
     */
    private val lazyDocumentation: String by lazy { buildDocumentation() }

    override fun readContent(): String = lazyDocumentation

    private fun buildDocumentation(): String = DatasetDocs.buildMarkdown()
}
