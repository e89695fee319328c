package com.zendeno.frontend.mcp.tools

import com.zendeno.core.telemetry.TelemetryLine
import com.zendeno.core.telemetry.TelemetrySet
import com.zendeno.frontend.mcp.support.ToolException

/** Access wrapper around a [TelemetrySet] with line lookup and time range helpers */
class TelemetrySeries(
  val name: String,
  val label: String,
  val kind: String,
  val unit: String,
  val parent: String?,
  private val source: TelemetrySet
) {
  /**
   * Every new series starts with isParent false, and nothing in this class changes that.
   */
  var isParent = false

  /** Only the lines that contain samples */
  val lines: List<TelemetryLine> = source.lines().asSequence().toList().filter { it.data().size() > 0 }

  /**
   * Matches the effective label (label text, or name when that is blank) exactly. Only lines with
   * samples are searched, and the error lists them.
   */
  fun findLine(lineName: String): TelemetryLine {
    return lines.firstOrNull { it.lineLabel == lineName }
      ?: throw ToolException("no line '$lineName' in telemetry '$name', available lines: ${lines.joinToString(", ") { it.lineLabel }}")
  }

  /** The earliest first sample time over all lines */
  val minTime: Int get() = lines.minOf { it.data().times().valueAt(0) }

  /** The latest last sample time over all lines */
  val maxTime: Int
    get() = lines.maxOf { it.data().times().valueAt(it.data().size() - 1) }

  /** Long.MIN_VALUE marks a point without data and yields null */
  fun toPercent(value: Long): Double? = if (value == Long.MIN_VALUE) null else (value.toDouble() * source.span() / source.total())
}
