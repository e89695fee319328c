package com.zendeno.frontend.mcp.config

import com.zendeno.frontend.mcp.config.RecordingConfig.RecordingConfigParser.BLOCKING_THRESHOLD_MICROS_KEY
import com.zendeno.frontend.mcp.config.RecordingConfig.RecordingConfigParser.RECORD_MONITORS_KEY
import com.zendeno.frontend.mcp.config.RecordingConfig.RecordingConfigParser.WAITING_THRESHOLD_MICROS_KEY

/**
 * Monitor recording of a recording config: monitor events shorter than the thresholds are
 * discarded.
 */
class MonitorRecording(val blockingThresholdMicros: Int, val waitingThresholdMicros: Int) {
    companion object {
        /** Null unless the 'recordMonitors' key of [map] is true; missing thresholds are 1000 and 100000 microseconds. */
        fun fromMap(map: Map<*, *>): MonitorRecording? {
            if (!map.readBoolean(RECORD_MONITORS_KEY)) return null
            return MonitorRecording(
                map.readInteger(BLOCKING_THRESHOLD_MICROS_KEY) ?: 1000,
                map.readInteger(WAITING_THRESHOLD_MICROS_KEY) ?: 100000,
            )
        }
    }
}
