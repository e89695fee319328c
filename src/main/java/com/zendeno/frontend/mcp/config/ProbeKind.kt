package com.zendeno.frontend.mcp.config

import com.zendeno.frontend.mcp.support.ToolException

/**
 * The probes whose probeConfig entries take only a fixed set of boolean attributes: script probes
 * ("script:<name>") and custom probes ("custom:<class>").
 */
enum class ProbeKind(private val attributes: Set<String>) {
    SCRIPT(setOf("events")),
    CUSTOM(setOf("events", "injected"));

    /** Fails for an attribute this kind does not take or a value that is not a boolean. */
    fun validateAttributes(key: String, attributes: Map<String, Any?>) {
        for ((attribute, value) in attributes) {
            if (attribute !in this.attributes) {
                throw ToolException("unknown attribute '$attribute' of 'probeConfig' entry '$key' - valid attributes are ${this.attributes.joinToString(", ")}")
            }
            if (value !is Boolean) {
                throw ToolException("attribute '$attribute' of 'probeConfig' entry '$key' must be a boolean")
            }
        }
    }
}
