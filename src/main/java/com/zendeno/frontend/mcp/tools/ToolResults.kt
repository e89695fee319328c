package com.zendeno.frontend.mcp.tools

import com.zendeno.frontend.mcp.support.QueryDataType
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.ToolErrors
import com.zendeno.frontend.mcp.support.parseDataset
import com.zendeno.frontend.mcp.support.parseObjectDataset

import tools.jackson.databind.JsonNode

/**
 * Runs a tool against the session: resolves the data provider, requires [subsystem] if given,
 * runs [check], and returns the cached value for the query, parsing the JSON produced by
 * [readValue] as an object or as a dataset.
 */
fun Session.runTool(
    sessionErrMsg: String,
    subsystem: Subsystem?,
    viewType: Enum<*>,
    viewId: Int,
    cacheKey: String,
    parseAsObject: Boolean = true,
    check: (SessionDataProvider) -> Unit = ::ignore,
    readValue: (SessionDataProvider) -> String,
): JsonNode {
    // Resolves the provider first, so a missing session fails with sessionErrMsg before anything
    // else runs.
    val provider = ToolErrors.requireHeapResult(sessionErrMsg, this)
    subsystem?.let { provider.categoryRequired(it) }
    // Runs on every call, before the cache lookup, so a failing check is raised even when a value
    // is cached.
    check(provider)
    return provider.getCachedValue(QueryDataType(subsystem, viewType, viewId, cacheKey)) {
        // readValue only runs inside the cache block, so it is not repeated for a cached query.
        val json = readValue(provider)
        if (parseAsObject) parseObjectDataset(json) else parseDataset(json)
    }
}

/** [runTool] called with the session as first argument. */
@JvmName("runToolOn")
fun runTool(
    session: Session, sessionErrMsg: String, subsystem: Subsystem?, viewType: Enum<*>, viewId: Int, cacheKey: String,
    parseAsObject: Boolean = true, check: (SessionDataProvider) -> Unit = ::ignore, readValue: (SessionDataProvider) -> String,
): JsonNode = session.runTool(sessionErrMsg, subsystem, viewType, viewId, cacheKey, parseAsObject, check, readValue)

/**
 * Default check that accepts every provider.
 */
private fun ignore(@Suppress("UNUSED_PARAMETER") provider: SessionDataProvider) {}

/** Joins the values of [keys] in [args] into a pipe-separated cache key; missing values become empty. */
internal fun joinKeys(args: Map<*, *>, vararg keys: String): String =
    keys.joinToString("|") { key ->
        // Escape backslashes, then literal pipes, so no value can collide with the separator
        (args[key]?.toString() ?: "").replace("\\", "\\\\").replace("|", "\\|")
    }

@JvmName("joinKeysOf") internal fun Map<*, *>.joinKeys(vararg keys: String): String = joinKeys(this, *keys)
