/*
 * Maps a short code to a merge mode: -5 gives merged, -4 current, single-thread codes single, and
 * any other code null.
 */
package com.zendeno.frontend.mcp.hotspots

import com.zendeno.core.model.CallNode

enum class MergeMode {
    SINGLE,
    MERGED,
    CURRENT,
    ;

    /**
     * For example, MERGED gives "merged".
     */
    fun lowerName() = name.lowercase()

    companion object {
        fun fromCode(code: Short): MergeMode? =
            when (code.toInt()) {
                -5 -> MERGED
                -4 -> CURRENT
                else -> if (CallNode.isSingleThread(code)) SINGLE else null
            }
    }
}
