package com.zendeno.frontend.mcp.support

/**
 * MCP tool-name literals, so that every reference uses one spelling.
 */
object ToolNames {
    /**
     * Changing a value changes the spelling at every reference to that constant.
     */
    const val QUERY = "query"
    const val CHECK_STATUS = "check_status"
    const val LOAD_SNAPSHOT = "load_snapshot"
    const val ATTACH = "attach"
    const val PREPARE_PROFILING = "prepare_profiling"
    const val LIST_JVMS = "list_jvms"
    const val CREATE_HEAP_DUMP = "create_heap_dump"
    const val ATTACHED_ACTION = "attached_action"
}
