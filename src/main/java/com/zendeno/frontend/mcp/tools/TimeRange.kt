package com.zendeno.frontend.mcp.tools

import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.getDoubleValue
import com.zendeno.frontend.mcp.support.getIntInRange
import com.zendeno.frontend.mcp.support.writeNumberField
import kotlin.math.ceil
import tools.jackson.core.JsonGenerator

fun writeTimeRange(generator: JsonGenerator, fromSeconds: Double?, toSeconds: Double?, intervalSeconds: Double? = null) {
  writeNumberField(generator, "fromSeconds", fromSeconds)
  writeNumberField(generator, "toSeconds", toSeconds)
  writeNumberField(generator, "intervalSeconds", intervalSeconds)
}

/**
 * A missing or null key gives null; a value that is present but not a number throws.
 */
fun Map<*, *>.optionalSeconds(key: String): Double? {
  if (this[key] == null) {
    return null
  }

  return getDoubleValue(key) ?: throw ToolException("'$key' must be a number of seconds since recording start")
}

fun Map<*, *>.timeRange(): Pair<Double?, Double?> {
  val fromSeconds: Double? = optionalSeconds("from")
  val toSeconds: Double? = optionalSeconds("to")
  // Either bound may be absent. When both are given, equal values are rejected too.
  if (fromSeconds != null && toSeconds != null && fromSeconds >= toSeconds) {
    throw ToolException("'to' must be greater than 'from', both are seconds since recording start")
  }

  return fromSeconds to toSeconds
}

/** A string key for the `from`/`to` window. */
fun Map<*, *>.timeRangeKey(): String {
  // Invalid windows throw here rather than produce a key.
  val window = timeRange()
  // An absent bound prints as "null", e.g. "null|30.0".
  return "${window.first}|${window.second}"
}

/** Default number of data points a sampled series reports. */
const val DEFAULT_MAX_POINTS: Int = 120
/**
 * maxPoints is capped at this value.
 */
const val MAX_POINTS_LIMIT: Int = 500

/** Reads an optional `maxPoints` argument (default [DEFAULT_MAX_POINTS], capped at [MAX_POINTS_LIMIT]). */
fun Map<*, *>.maxPoints(): Int =
  getIntInRange("maxPoints", DEFAULT_MAX_POINTS, MAX_POINTS_LIMIT, "narrow the time window with from/to instead of fetching more points")

/** The sampling interval that fits [from]..[to] (time units) into at most [maxPoints] points, floored at 1. */
fun pointInterval(from: Long, to: Long, maxPoints: Int): Long =
  ceil((to - from + 1).toDouble() / maxPoints).toLong().coerceAtLeast(1)

/** [writeTimeRange] called on the generator. */
@JvmName("writeTimeRangeOn")
fun JsonGenerator.writeTimeRange(fromSeconds: Double?, toSeconds: Double?, intervalSeconds: Double? = null) =
  writeTimeRange(this, fromSeconds, toSeconds, intervalSeconds)

/** The time-range helpers above as called through the TimeRange name. */
object TimeRange {
  fun timeRange(args: Map<*, *>): Pair<Double?, Double?> = args.timeRange()
  fun secondsWindow(args: Map<*, *>): Pair<Double?, Double?> = args.timeRange()
  fun timeRangeKey(args: Map<*, *>): String = args.timeRangeKey()
  fun maxPoints(args: Map<*, *>): Int = args.maxPoints()
  fun pointInterval(from: Long, to: Long, maxPoints: Int): Long = com.zendeno.frontend.mcp.tools.pointInterval(from, to, maxPoints)
  fun writeTimeRange(generator: JsonGenerator, fromSeconds: Double?, toSeconds: Double?, intervalSeconds: Double? = null) =
    generator.writeTimeRange(fromSeconds, toSeconds, intervalSeconds)
}
