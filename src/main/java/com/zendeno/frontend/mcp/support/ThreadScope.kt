package com.zendeno.frontend.mcp.support

/**
 * The set of threads that a query applies to: every thread, only virtual threads, a single
 * thread or a thread group.
 */
sealed interface ThreadScope {
    /** Every thread. */
    data object All : ThreadScope

    /** Only virtual threads. */
    data object Virtual : ThreadScope

    /** A single concrete thread. */
    data class Single(
        val threadId: Long,
    ) : ThreadScope

    /** A thread group, by name. */
    data class Group(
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
    }
}
