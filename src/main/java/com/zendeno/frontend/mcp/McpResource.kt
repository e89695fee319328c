/*
 * Base for MCP resources whose text comes from readContent, which is called again each time
 * specification builds a resource specification.
 */
package com.zendeno.frontend.mcp

abstract class McpResource(
    val uri: String,
    private val name: String,
    private val title: String,
    private val description: String,
) {
    abstract fun readContent(): String

    fun uri() = uri

    fun specification() = createResourceSpecification(
        uri = uri,
        name = name,
        title = title,
        description = description,
        text = readContent(),
    )
}
