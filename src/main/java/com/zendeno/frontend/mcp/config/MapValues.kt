/*
 * Lenient typed readers for loosely typed argument maps. Each accepts the native type or a
 * parsable string and rejects anything else with a ToolException.
 */
package com.zendeno.frontend.mcp.config

import com.zendeno.frontend.mcp.support.ToolException

/**
 * An absent or null key reads as false, and a string must be exactly "true" or "false".
 */
internal fun Map<*, *>.readBoolean(key: String): Boolean = when (val value = this[key] ?: return false) {
    is Boolean -> value
    is String -> value.toBooleanStrictOrNull() ?: throw ToolException("'$key' must be a boolean")
    else -> throw ToolException("'$key' must be a boolean")
}

internal fun Map<*, *>.readInteger(key: String): Int? = when (val value = this[key] ?: return null) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: throw ToolException("'$key' must be an integer")
    else -> throw ToolException("'$key' must be an integer")
}
