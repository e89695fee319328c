package com.zendeno.frontend.mcp.support

import com.zendeno.core.config.session.ExceptionalTimeType

/**
 * The thread states a dataset can be filtered to. Each wraps an [ExceptionalTimeType]
 * and adds a lowercase label.
 */
enum class ThreadStateFilter(
    val state: ExceptionalTimeType,
) {
    ALL(ExceptionalTimeType.ALL),
    RUNNING(ExceptionalTimeType.RUNNING),
    WAITING(ExceptionalTimeType.WAITING),
    BLOCKED(ExceptionalTimeType.BLOCKED),
    NET_IO(ExceptionalTimeType.NET_IO),
    ;

    /** The lowercase label accepted by the MCP tools and used in output. */
    val key: String get() = name.lowercase()

    /** The numeric code of the wrapped state. */
    val code: Int get() = state.code()

    val isEnabled: Boolean get() = state.isEnabled()

    /** The wrapped state, as request structures take it. */
    val structure: ExceptionalTimeType get() = state

    /**
     * String templates and joins therefore print the lowercase key, such as "net_io", rather than
     * the enum name.
     */
    override fun toString(): String = key

    /**
     * fromState maps null and any state no entry wraps to ALL, so it never returns null. The names
     * list follows entry declaration order.
     */
    companion object {
        /** The filter wrapping [state], or [ALL] when there is none. */
        fun fromState(state: ExceptionalTimeType?): ThreadStateFilter =
            entries.firstOrNull { it.state == state } ?: ALL

        /** The available state keys. */
        val names: List<String> = entries.map { it.key }
    }
}
