package com.zendeno.frontend.mcp.support

import com.zendeno.core.model.ProbeSource
import com.zendeno.core.comm.request.RecordingType

/** Filter on thread state derived from the probe source and recording type. */
enum class ToolStateFilter {
    ALL_STATES,        // every state passes
    SPECIFIC_STATES,   // recording sources: every state except ALL passes
    RUNNING_ONLY;      // CPU recording type: only RUNNING passes

    /**
     * Returns true if a thread in this state passes the filter.
     */
    fun accepts(threadState: ThreadStateFilter): Boolean = when (this) {
        ALL_STATES -> true
        SPECIFIC_STATES -> threadState != ThreadStateFilter.ALL
        RUNNING_ONLY -> threadState == ThreadStateFilter.RUNNING
    }

    companion object FACTORY {
        /** Pure factory: the filter is derived from the session's probe source and recording type. */
        fun select(source: ProbeSource?, recordingType: RecordingType?): ToolStateFilter = when {
            // The source is checked first, so a RECORDING source gets SPECIFIC_STATES even when
            // the recording type is CPU.
            source == ProbeSource.RECORDING -> SPECIFIC_STATES
            recordingType == RecordingType.CPU -> RUNNING_ONLY
            else -> ALL_STATES
        }
    }
}
