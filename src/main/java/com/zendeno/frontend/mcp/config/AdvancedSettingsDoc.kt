/*
 * Builds a Markdown reference of the advanced session settings from the session configuration XML
 * schema and serves it as this MCP resource's content. The text is built once, on first read, and
 * cached. buildDoc starts at the SessionConfType complex type and follows its chain of extension
 * bases. At each level, appendAttributes writes one line per attribute whose name is a
 * SessionSetting, and adds bullets for enum values taken from the schema's simple types. If the
 * schema cannot be loaded, a fixed fallback text is returned instead.
 */
package com.zendeno.frontend.mcp.config

import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.McpResource
import org.jdom2.Element

/**
 * Reference for the [SessionSetting] keys that can be set at prepare/attach time via `advanced`,
 * generated from the session configuration schema.
 */
internal object AdvancedSettingsDoc : McpResource(
    "zendeno://config/session",
    "advanced-settings",
    "Advanced profiling settings",
    "All session settings usable as direct keys of recordingConfig.advanced of the prepare_profiling and attach tools, with types, defaults and explanations"
) {

    /**
     * Kotlin's lazy computes this once, even when the result is the fallback text, so a schema
     * that is missing on first read is never looked up again.
     */
    private val content: String by lazy {
        buildDoc()
    }

    override fun readContent(): String = content

    private fun buildDoc(): String {
        val schema = SchemaDocs.loadSchemaRoot()
            ?: return "Advanced settings reference unavailable: configuration schema not found. The keys of recordingConfig.advanced are the attribute names of the ZendeNo session configuration XML."

        val complexTypes = SchemaDocs.indexChildrenByName(schema, "complexType")
        // Only simple types are consulted for enum detection; an attribute typed with a name
        // absent from this index is documented as a plain field.
        val simpleTypes = SchemaDocs.indexChildrenByName(schema, "simpleType")

        return buildString {
            appendLine("# Advanced profiling settings")
            appendLine()
            appendLine("Reference for the `advanced` key of `recordingConfig` in the `prepare_profiling` and")
            appendLine("`attach` tools.")
            appendLine()
            appendLine("These keys map to attributes of the session configuration and are applied as given. The")
            appendLine("applied settings are reported as `sessionSettings` in `check_status`. Settings whose values are")
            appendLine("equal to the default do not show up there.")
            appendLine()

            // Attributes of the derived type are written before those of its bases, and the walk
            // stops at the first type with no extension or base. A base name missing from the
            // index is logged and also stops the walk.
            var typeName = "SessionConfType"
            while (true) {
                val complexType = complexTypes[typeName]
                if (complexType == null) {
                    ZendeNoMcpServer.logInfo("no configuration schema type $typeName")
                    break
                }
                val extension = complexType.getChild("complexContent", SchemaDocs.schemaNamespace)
                    ?.getChild("extension", SchemaDocs.schemaNamespace)

                // When the type extends a base, its own attributes are children of the extension
                // element rather than of the complexType.
                appendAttributes(extension ?: complexType, simpleTypes)
                typeName = extension?.getAttributeValue("base") ?: break
            }
        }
    }

    private fun StringBuilder.appendAttributes(typeElement: Element, simpleTypes: Map<String, Element>) {
        for (attribute in typeElement.getChildren("attribute", SchemaDocs.schemaNamespace)) {
            val attributeName = attribute.getAttributeValue("name") ?: continue
            // Schema attributes that are not SessionSetting names are skipped, so the reference
            // lists only keys that parseSettings accepts.
            if (SessionSetting.entries.none { it.settingName == attributeName }) continue

            val enumType = attribute.getAttributeValue("type")?.let { simpleTypes[it] }
            SchemaDocs.appendFieldLine(this, attribute, if (enumType != null) "enum" else null)
            if (enumType == null) continue

            // An enum type without a restriction or enumeration children yields an empty list, so
            // the field line gets no value bullets.
            val enumeration = enumType.getChild("restriction", SchemaDocs.schemaNamespace)
                ?.getChildren("enumeration", SchemaDocs.schemaNamespace) ?: emptyList()
            for (value in enumeration) {
                val valueName = value.getAttributeValue("value") ?: continue
                val description = SchemaDocs.getDocumentation(value)
                val descriptionPart = if (description != null) ": $description" else ""
                appendLine("  - `$valueName`$descriptionPart")
            }
        }
    }
}
