package com.zendeno.frontend.mcp

import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.spec.McpSchema

/**
 * Creates a resource specification for the given URI that serves [text] as markdown.
 *
 * The markdown body is passed in once when the specification is created and returned unchanged on every request.
 */
fun createResourceSpecification(
    uri: String,
    name: String,
    title: String,
    description: String,
    text: String,
): McpServerFeatures.SyncResourceSpecification {
    val resource = McpSchema.Resource
        .builder(uri, name)
        .title(title)
        .description(description)
        .mimeType("text/markdown")
        .build()

    // The handler ignores the exchange and request, so every read returns the same single text
    // entry under the same uri.
    return McpServerFeatures.SyncResourceSpecification(resource) { _, _ ->
        McpSchema.ReadResourceResult
            .builder(
                listOf(
                    McpSchema.TextResourceContents
                        .builder(uri, text)
                        .build(),
                ),
            )
            .build()
    }
}

/**
 * Loads the markdown body of `path` relative to [clazz]. Logs and returns [fallback] if the resource is missing.
 */
fun loadMarkdownText(clazz: Class<*>, path: String, fallback: String): String {
    // A path without a leading slash resolves against the package of clazz, and one with a leading
    // slash resolves from the classpath root.
    val url = clazz.getResource(path)
    if (url == null) {
        ZendeNoMcpServer.logInfo("markdown resource not found at $path")
        return fallback
    }
    // The whole resource is decoded as UTF-8 whatever the platform default charset is.
    return url.readBytes().toString(Charsets.UTF_8)
}
