package com.zendeno.frontend.mcp.config

import com.zendeno.attach.AgentPaths
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import java.io.File
import org.jdom2.Element
import org.jdom2.Namespace
import org.jdom2.input.SAXBuilder

/**
 * Reads field documentation from the bundled configuration schema.
 */
object SchemaDocs {

    /**
     * The standard XML Schema namespace. Lookups below match elements by this URI, not by the xs
     * prefix.
     */
    val schemaNamespace: Namespace = Namespace.getNamespace("xs", "http://www.w3.org/2001/XMLSchema")

    /** Parses the bundled schema and returns its root element, or null if the schema file is missing. */
    fun loadSchemaRoot(): Element? {
        val schema = File(AgentPaths.getInstallDir(), "config/zendeno_config.xsd")
        if (!schema.isFile) {
            ZendeNoMcpServer.logInfo("configuration schema not found at $schema")
            return null
        }
        val builder = SAXBuilder()
        // External entities and external DTDs are not loaded, so parsing reads only the schema
        // file itself.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false)
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        // Only a missing file yields null. A malformed schema makes build throw.
        return builder.build(schema).rootElement
    }

    /**
     * Indexes the [childTag] children of [parent] in the `xs` namespace by their
     * `name` attribute.
     */
    fun indexChildrenByName(parent: Element, childTag: String): Map<String, Element> {
        // With duplicate names the last element wins. Children without a name attribute are keyed
        // by null.
        return parent.getChildren(childTag, schemaNamespace).associateBy { it.getAttributeValue("name") }
    }

    /** Extracts the cleaned documentation string of an `xs:element`, or null if missing. */
    fun getDocumentation(element: Element): String? {
        val annotation = element.getChild("annotation", schemaNamespace) ?: return null
        val doc = annotation.getChild("documentation", schemaNamespace) ?: return null
        val text = doc.text ?: return null
        // Strips a trailing doc reference, e.g. "Sets the port. → doc/x" becomes "Sets the port.".
        // Text left blank yields null.
        return text.replace(docSuffixRegex, "").trim().ifBlank { null }
    }

    /**
     * Appends a `- \`name\` (type[, default \`v\`]): doc` line for [schemaElement]
     * to [builder]. Type, default and documentation come from the XSD; the
     * optional [typeOverride] replaces the schema type. Elements without a
     * `name` attribute are skipped.
     */
    fun appendFieldLine(builder: StringBuilder, schemaElement: Element,
                        typeOverride: String? = null) {
        val name = schemaElement.getAttributeValue("name") ?: return
        // "xs:int" becomes "int". A missing type is shown as string, and other prefixes are kept.
        val type = typeOverride ?: schemaElement.getAttributeValue("type")?.removePrefix("xs:") ?: "string"
        val default = schemaElement.getAttributeValue("default")
        val defaultSuffix = if (default != null) ", default `$default`" else ""
        val doc = getDocumentation(schemaElement)
        val documentationSuffix = if (doc != null) ": $doc" else ""
        // E.g. "- `port` (int, default `10`): Sets the port."
        builder.append("- `$name` ($type$defaultSuffix)$documentationSuffix").append('\n')
    }

    private val docSuffixRegex = "\\s*→\\s*doc/.*$".toRegex()
}
