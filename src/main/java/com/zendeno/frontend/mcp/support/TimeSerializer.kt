/*
 * Writes a "time" property from the timestamp's seconds, converted to milliseconds. A zero or
 * negative time writes nothing.
 */
package com.zendeno.frontend.mcp.support

import com.zendeno.core.comm.TimestampData
import tools.jackson.core.JsonGenerator

fun writeTime(generator: JsonGenerator, timestamp: TimestampData) {
    val millis: Long = timestamp.seconds() * 1000
    if (millis > 0) {
        generator.writeStringProperty("time", formatInstant(millis))
    }
}
