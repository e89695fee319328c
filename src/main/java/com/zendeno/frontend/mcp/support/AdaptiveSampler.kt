package com.zendeno.frontend.mcp.support

import com.zendeno.core.data.load.LoadLevel
import com.zendeno.core.data.load.LoadStatus
import java.io.File

/**
 * Picks sampling rates from the snapshot file size and caps the maximum rate as the reported load level rises.
 */
class AdaptiveSampler(private val snapshotFile: File) {
    companion object {
        private const val MIN_RATE = 5
        private const val MID_RATE = 15
        private const val LOW_RATE = 10
        private const val HIGH_RATE = 30
        private const val MAX_RATE = 60
    }

    @Volatile
    var sampleRate = MIN_RATE
        private set

    @Volatile
    var maxSampleRate = MIN_RATE
        private set

    @Volatile
    var lastLevel: LoadLevel? = null
        private set

    private var initialized = false
    private var capLowered = false
    private var capLoweredAgain = false

    /**
     * Without the host-load check the rate stays at the 5 minimum.
     */
    fun applyDefaultRate(checkHostLoad: Boolean) = setRates(if (checkHostLoad) estimateRateFromFileSize() else MIN_RATE)

    fun onSnapshotUpdate(status: LoadStatus) {
        val level = status.getLevel()

        if (lastLevel != level) {
            lastLevel = level
        }

        // Switch to the size-based rate the first time the level is above zero
        if (!initialized) {
            // Severity 0 keeps the current rate. The switch happens at most once.
            if (level.getSeverity() > 0) {
                setRates(estimateRateFromFileSize())
                initialized = true
            }
        }

        // Lower the maximum rate in two steps as the load level rises
        if (sampleRate > LOW_RATE) {
            if (!capLowered) {
                // && binds tighter than ||, so HIGH alone triggers this, while ELEVATED also needs
                // usage above 80.
                capLowered = ((level == LoadLevel.HIGH) || (level == LoadLevel.ELEVATED) && (status.getUsagePercent() > 80))
                if (capLowered) {
                    // 60 becomes 30, 30 becomes 15, and 15 becomes 10. coerceAtMost never raises
                    // the cap.
                    val loweredCap = if (sampleRate > HIGH_RATE) (LOW_RATE * 3)
                    else if (sampleRate > MID_RATE) MID_RATE else LOW_RATE
                    maxSampleRate = loweredCap.coerceAtMost(maxSampleRate)
                }
            } else if (!capLoweredAgain && ((level == LoadLevel.HIGH) && (status.getUsagePercent() > 80) || (level.getSeverity() > LoadLevel.HIGH.getSeverity()))) {
                capLoweredAgain = true
                // 60 becomes 10, while 30 or 15 becomes 5.
                maxSampleRate = (if (sampleRate > HIGH_RATE) (LOW_RATE) else MIN_RATE).coerceAtMost(maxSampleRate)
            }
        }
    }

    /**
     * Forgets the last seen load level.
     */
    fun clearLevel() {
        lastLevel = null
    }

    private fun setRates(rate: Int) {
        sampleRate = rate
        maxSampleRate = rate
    }

    /**
     * Returns a baseline sampling rate based on the snapshot file size.
     *
     * @return recommended sampling rate
     */
    private fun estimateRateFromFileSize() : Int {
        val thresholds = arrayOf(
            5_000_000_000L to MAX_RATE,  // > 5000 MB  -> 60
            1_000_000_000L to HIGH_RATE, // > 1000 MB  -> 30
              500_000_000L to MID_RATE,  // > 500 MB   -> 15
            Long.MIN_VALUE to MIN_RATE   // otherwise  ->  5
        )
        // The Long.MIN_VALUE row always matches, so this never throws. For example, a 2 GB file
        // gives 30.
        return thresholds.firstNotNullOf { (size, rate) -> rate.takeIf { snapshotFile.length() > size } }
    }
}
