package com.zendeno.frontend.mcp.support

import com.zendeno.core.model.SnapshotModel
import com.zendeno.core.model.StackFrameRecord

/**
 * Format a stack trace's frames as method labels. Includes the line number when known (>= 0).
 * Frames whose method has no description are skipped.
 */
fun formatLabels(context: SnapshotModel, stackFrames: List<StackFrameRecord>?): List<String> =
    (stackFrames ?: emptyList()).mapNotNull { sp ->
        val label = ProbeFilters.describeMethod(context.methodTable().lookup(sp.methodId()))
            ?.let { if (sp.lineNumber() >= 0) "$it:${sp.lineNumber()}" else it }
        // This is null when describeMethod gives no description, so mapNotNull drops the frame. A
        // null frame list yields an empty list.
        label
    }
