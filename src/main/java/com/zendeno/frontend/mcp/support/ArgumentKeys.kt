/*
 * Holds the shared spellings of MCP tool argument names and JSON response property names, so
 * requests and responses use one string for each key.
 */
package com.zendeno.frontend.mcp.support

/**
 * Name constants for MCP tool arguments and response properties.
 */
object ArgumentKeys {
    const val METHOD = "method"
    const val COUNT = "count"
    const val NAME = "name"
    const val ID = "id"
    const val PERCENT = "percent"
    const val WARNING = "warning"
    const val FILE_PATH = "filePath"
    const val SUGGESTED_NEXT_TOOLS = "suggestedNextTools"
    const val PACKAGE_FILTER = "packageFilter"
    const val PAYLOAD_FILTER = "payloadFilter"
    const val STOP_RECORDING = "stopRecording"
    const val THREAD_STATUS = "threadStatus"
    const val METRIC = "metric"
    const val AGGREGATION = "aggregation"

    /**
     * Keys naming a thread, its thread group and its id.
     */
    const val THREAD = "thread"
    const val THREAD_GROUP = "threadGroup"
    const val THREAD_ID = "threadId"

    const val GROUP = "group"

    const val SPLIT_ID = "splitId"
    const val EVENT = "event"
    const val STACK = "stack"
    const val RECORDED = "recorded"
}
