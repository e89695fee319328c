/*
 * Lists the session lifecycle states reported by name, and StatusLevel is an alias for it. Each
 * state carries flags for being closed, still pending, or showing an expected time.
 */
package com.zendeno.frontend.mcp.support

typealias StatusLevel = SessionStatus

/**
 * Status of a session. [toString] returns the [mcpName].
 */
enum class SessionStatus(val mcpName: String, val closed: Boolean = false, val pending: Boolean = false, val showExpectedTime: Boolean = false) {
    /**
     * The first three states are terminal closed states.
     */
    NO_SESSION("no_session", closed = true),
    FILE_NOT_FOUND("file_not_found", closed = true),
    ERROR("error", closed = true),
    PREPARED("prepared", pending = true),
    STARTED("started", pending = true),
    /**
     * Attaching, heap dumping, stop pending and loading show an expected time.
     */
    ATTACHING("attaching", pending = true, showExpectedTime = true),
    DUMPING_HEAP("dumping_heap", pending = true, showExpectedTime = true),
    RECORDING("recording", pending = true),
    STOP_PENDING("stop_pending", pending = true, showExpectedTime = true),
    LOADING("loading", pending = true, showExpectedTime = true),
    /**
     * All flags default to false, so DATA_READY is neither closed nor pending.
     */
    DATA_READY("data_ready");

    override fun toString(): String = mcpName
}
