/*
 * Builds a Markdown reference of the probe attributes from the session configuration XML schema
 * and serves it as the text of an MCP resource. The text is rendered once, on first read: the
 * schema's complexType elements are indexed by name, element names are mapped to their type names,
 * and then each subsystem that has a probe is looked up through the probe registry's config
 * element name. For each such probe, the attributes inherited along the schema extension chain
 * come first, then the type's own attributes, then the script properties reported by the probe's
 * settings object.
 */
package com.zendeno.frontend.mcp.config

import com.zendeno.agent.config.ProbeRegistry
import com.zendeno.agent.probe.ProbeSettings
import com.zendeno.frontend.mcp.McpResource
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.Subsystem
import org.jdom2.Element
import org.jdom2.filter.ElementFilter

/**
 * Lists all probe attributes that can be used in recordingConfig.advanced.probeConfig of the
 * prepare_profiling and attach tools, with the attribute types, default values and explanations.
 */
object ProbeConfigResource
    : McpResource("zendeno://config/probes", "probe-config", "Probe configuration reference",
    "All probe attributes usable in recordingConfig.advanced.probeConfig of the prepare_profiling " +
            "and attach tools, with types, defaults and explanations"
) {

    // The rendered text is cached for the lifetime of the object, including the fallback message
    // when the schema cannot be loaded.
    private val content by lazy { renderReference() }

    override fun readContent(): String = content

    private fun renderReference(): String {
        // Without a schema root, the fallback note is returned in place of the reference, and no
        // subsystem sections are produced.
        val root = SchemaDocs.loadSchemaRoot() ?: return "Probe attribute reference unavailable: " +
                "configuration schema not found. Attribute names and values for recordingConfig." +
                "advanced.probeConfig are those of the ZendeNo session configuration XML."
        val typesByName = SchemaDocs.indexChildrenByName(root, "complexType")
        // Map element names to their schema type names
        val probeTypeNames = mutableMapOf<String, String>()
        // Every element in the schema is visited, nested ones included; putIfAbsent keeps the type
        // of the first declaration of a name, so a later element with the same name but another
        // type is ignored.
        for (element in root.getDescendants(ElementFilter()).iterator()) {
            if (element.name == "element" && element.namespace == SchemaDocs.schemaNamespace) {
                val name = element.getAttributeValue("name")
                val type = element.getAttributeValue("type")
                if (name != null && type != null) {
                    probeTypeNames.putIfAbsent(name, type)
                }
            }
        }
        return buildString {
            appendLine("# Probe configuration reference")
            appendLine()
            appendLine("Reference for `advanced.probeConfig` of the `prepare_profiling` and `attach` tools.")
            appendLine()
            appendLine("`probeConfig` maps a subsystem name to a map of attribute name to value, for example")
            appendLine("`{\"jdbc\": {\"preparedStatementParameters\": true}, \"http_server\": {\"split\": false}}`.")
            appendLine("Values are strings, numbers or booleans. Unknown attributes are silently ignored, the applied")
            appendLine("settings are reported as `probeSettings` in `check_status`.")
            appendLine()
            appendLine("Script properties take Java code strings that are compiled when the recording starts; script lists")
            appendLine("take arrays of code strings, evaluated in order until one returns a non-null value. A URL resolver")
            appendLine("script returns the split string, null means no splitting for that request, for example")
            appendLine("`servletRequest.getRequestURI().replaceAll(\"/user/\\\\d+\", \"/user/{id}\")`.")
            appendLine()
            appendLine("Custom probes (embedded or injected probe classes of the profiled application) use the key")
            appendLine("`custom:<fully qualified probe class name>` and support only two attributes: `events` (boolean, record")
            appendLine("individual events for the probe.events dataset) and `injected` (boolean, prepare_profiling emits the")
            appendLine("`-Dzendeno.customProbes` discovery VM parameter for the probe class, attach passes the same discovery")
            appendLine("setting in the agent options, embedded probes self-register and need no discovery parameter).")
            appendLine()
            // The generic base type is written once as the common section, which is why the
            // inherited-attribute walk stops at it.
            val probeConfigType = typesByName["ProbeConfigType"]
            if (probeConfigType != null) {
                appendLine("## Common attributes")
                appendLine()
                appendAttributes(probeConfigType)
                appendLine()
            }
            for (subsystem in Subsystem.ALL) {
                // Subsystems without a probe are skipped.
                val probe = subsystem.probe ?: continue
                val typeName = probeTypeNames[ProbeRegistry.getConfigElementName(probe.name)]
                // When the probe's element has no schema type, or the type name is not among the
                // indexed complexTypes, the subsystem is logged and left out of the reference.
                val type = typeName?.let { typesByName[it] } ?: run {
                    ZendeNoMcpServer.logInfo("no configuration schema type for probe ${probe.name}")
                    continue
                }
                appendLine("## ${subsystem.title}")
                appendLine()
                SchemaDocs.getDocumentation(type)?.let { appendLine(it); appendLine() }
                // Attributes are read from the type's complexContent extension; if the type has
                // none, extension is null and both append calls below write nothing.
                val extension = type.getChild("complexContent", SchemaDocs.schemaNamespace)
                    ?.getChild("extension", SchemaDocs.schemaNamespace)
                // Inherited attributes are written before the type's own, so base-type lines
                // precede derived ones.
                appendInheritedAttributes(extension, typesByName)
                appendAttributes(extension)
                appendProbeMethods(ProbeRegistry.getProbeSettings(probe.name))
                appendLine()
            }
        }
    }

    /**
     * Appends the attributes of the base types that the given extension element inherits from, down to the
     * generic ProbeConfigType of the common attributes.
     */
    private fun StringBuilder.appendInheritedAttributes(extension: Element?, typesByName: Map<String, Element>) {
        // The recursion descends to the deepest base before appending anything. For a type A that
        // extends B, which extends ProbeConfigType, the call for A's extension recurses into B's
        // extension, returns at ProbeConfigType, appends B's attributes, and then the caller
        // appends A's own. A base name missing from the index ends the chain silently.
        val baseName = extension?.getAttributeValue("base") ?: return
        if (baseName == "ProbeConfigType") {
            // Already appended as the common attributes
            return
        }
        val baseType = typesByName[baseName] ?: return
        val baseExtension = baseType.getChild("complexContent", SchemaDocs.schemaNamespace)
            ?.getChild("extension", SchemaDocs.schemaNamespace)
        appendInheritedAttributes(baseExtension, typesByName)
        appendAttributes(baseExtension)
    }

    /**
     * Appends the lines for the attributes declared directly in the given schema element, skipping the
     * name attribute.
     */
    private fun StringBuilder.appendAttributes(element: Element?) {
        // A null element yields an empty list, so nothing is appended.
        for (attribute in element?.getChildren("attribute", SchemaDocs.schemaNamespace).orEmpty()) {
            // The name attribute is left out of the listing.
            if (attribute.getAttributeValue("name") == "name") {
                continue
            }
            SchemaDocs.appendFieldLine(this, attribute)
        }
    }

    /**
     * Appends the script and script list properties of the given probe settings instance, showing their
     * signatures and, where available, the probe specific description.
     */
    private fun StringBuilder.appendProbeMethods(probeSettings: ProbeSettings) {
        // Script list properties come first, then single scripts; the Boolean in each pair marks
        // the list kind for the label.
        val scripts = (probeSettings.scriptListProperties ?: emptyArray()).map { it to true } +
                (probeSettings.scriptProperties ?: emptyArray()).map { it to false }
        for ((property, isList) in scripts) {
            val parameterTypes = probeSettings.parameterTypes(property)
            val parameterNames = probeSettings.parameterNames(property)
            // Types and names are paired by position, and zip stops at the shorter of the two
            // lists.
            val parameters = parameterTypes.zip(parameterNames)
                .joinToString(", ") { (type, name) -> "$type $name" }
            val returnType = probeSettings.returnType(property).name
            val kind = if (isList) "script list, array of code strings" else "script, code string"
            val description = probeSettings.description(property)
            // The dash and description are added only when the settings object supplies a
            // description for the property.
            val suffix = if (description != null) " - $description" else ""
            appendLine("- `$property` ($kind): returns `$returnType`, parameters `($parameters)`$suffix")
        }
    }
}
