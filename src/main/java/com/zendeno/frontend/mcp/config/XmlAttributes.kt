package com.zendeno.frontend.mcp.config

import org.jdom2.Element

/**
 * Runs [build] over a temporary element and returns the attributes of the first child, or an
 * empty map if there is none.
 */
internal fun buildAttributes(rootName: String, build: (Element) -> Unit): Map<String, String> {
    val root = Element(rootName)
    build(root)
    // Only the first child is read; attributes on any further children are ignored.
    return root.children.firstOrNull()?.attributes?.associate { it.name to it.value } ?: emptyMap()
}
