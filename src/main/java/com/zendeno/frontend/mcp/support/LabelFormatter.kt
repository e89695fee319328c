package com.zendeno.frontend.mcp.support

import com.zendeno.core.model.SnapshotModel
import com.zendeno.core.model.StackFrameRecord

/**
 * Format a stack trace's frames as method labels. Includes the line number when known (>= 0).
 * Frames whose method has no description are skipped.
 */
fun formatLabels(context: SnapshotModel, stackFrames: List<StackFrameRecord>?): List<String> =
    (stackFrames ?: emptyList()).mapNotNull { frame ->
        // This is null when describeMethod gives no description, so mapNotNull drops the frame. A
        // null frame list yields an empty list.
        ProbeFilters.describeMethod(context.methodTable().lookup(frame.methodId()))
            ?.let { if (frame.lineNumber() >= 0) "$it:${frame.lineNumber()}" else it }
    }
