package com.zendeno.frontend.mcp

/** A resource whose content is read from a bundled resource file and cached. */
abstract class BundledTextResource(
    uri: String, name: String, title: String, description: String,
    resourcePath: String, fallback: String
) : McpResource(uri, name, title, description) {
    /**
     * Loaded on first read and cached. The default lazy mode loads it once even with concurrent
     * readers.
     */
    private val content = lazy { loadText(this, resourcePath, fallback) }

    override fun readContent(): String = content.value

    companion object {
        /**
         * Uses the runtime subclass's class, so the resource path is looked up relative to the
         * concrete resource type.
         */
        private fun loadText(resource: BundledTextResource, resourcePath: String, fallback: String) =
            loadMarkdownText(resource.javaClass, resourcePath, fallback)
    }
}
