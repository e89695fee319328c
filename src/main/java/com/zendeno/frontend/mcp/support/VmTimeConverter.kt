/*
 * Converts between absolute microsecond timestamps and seconds since VM start. toSeconds clamps
 * earlier times to 0. For example, a start of 5,000,000 and a time of 6,500,000 give 1.5. isWithin
 * treats a null bound as open and includes both ends.
 */
package com.zendeno.frontend.mcp.support

@Suppress("unused")
class VmTimeConverter(
    private val vmStartMicros: Long
) {

    fun getVmStartMicros(): Long = vmStartMicros

    fun toSeconds(micros: Long): Double {
        return maxOf(0.0, (micros - vmStartMicros).toDouble() / MICROS_PER_SECOND)
    }

    fun toMicros(seconds: Double): Long {
        return vmStartMicros + (seconds * MICROS_PER_SECOND).toLong()
    }

    fun isWithin(micros: Long, minSeconds: Double?, maxSeconds: Double?): Boolean {
        return (minSeconds == null || micros >= toMicros(minSeconds)) &&
                (maxSeconds == null || micros <= toMicros(maxSeconds))
    }

    companion object {
        private const val MICROS_PER_SECOND = 1_000_000.0
    }
}
