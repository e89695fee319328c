package com.zendeno.frontend.mcp.support

import com.zendeno.core.comm.format.FormatFrame
import com.zendeno.core.comm.format.FrameFormatter

/**
 * A [FrameFormatter] implementation for MCP that uses " <- " as separator
 * and limits depth to 6 frames.
 */
object StackFrameFormatter : FrameFormatter {
    const val MAX_DEPTH = 6

    override fun format(frame: FormatFrame): String {
        return "$frame"
    }

    override fun appendFrame(
        builder: StringBuilder,
        frame: String,
        depth: Int,
        verbose: Boolean,
        compact: Boolean,
    ): Boolean {
        // Depths 0 to 5 are printed, and from depth 6 on a single "..." is appended. Returning
        // false stops further frames.
        if (depth >= MAX_DEPTH) {
            builder.append("...")
            return false
        }
        // The separator goes only between frames, never before the first.
        if (depth > 0) {
            builder.append(" <- ")
        }

        // Strip everything from the last space on
        val cleanFrame = run {
            // Cuts from the last space, so "a b c" becomes "a b". A frame without a space is kept
            // whole.
            val lastSpace = frame.lastIndexOf(' ')
            if (lastSpace == -1) frame else frame.substring(0, lastSpace)
        }

        builder.append(cleanFrame)
        return true
    }

    override fun isOmitted(): Boolean = false
}
