package com.zendeno.frontend.mcp.support

/**
 * The set of threads that a query applies to: every thread, only virtual threads, a single
 * thread or a thread group.
 */
sealed interface ThreadScope {
    /** Every thread. */
    data object AllScope : ThreadScope

    /** Only virtual threads. */
    data object VirtualScope : ThreadScope

    /** A single concrete thread. */
    data class SingleScope(
        val threadId: Long,
    ) : ThreadScope

    /** A thread group, by name. */
    data class GroupScope(
        val groupName: String,
    ) : ThreadScope

    /**
     * The keywords correspond to All and Virtual; noThreadId is -1, which lies outside the
     * positive range of Java thread ids.
     */
    companion object {
        /** Keyword that scopes a query to every thread. */
        const val allName: String = "all"

        /** Keyword that scopes a query to virtual threads only. */
        const val virtualName: String = "virtual"

        /** Sentinel for "no concrete thread". */
        const val noThreadId: Long = -1

        /** The default scope, every thread. */
        val DEFAULTS: ThreadScope get() = AllScope
    }
}
