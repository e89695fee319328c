package com.zendeno.frontend.mcp.tools

import com.zendeno.agent.probe.structures.PayloadMetric
import com.zendeno.core.model.aggregation.AggregationType
import com.zendeno.frontend.mcp.hotspots.CallTreeBuilder
import com.zendeno.frontend.mcp.hotspots.CallTreeSupport
import com.zendeno.frontend.mcp.hotspots.ProbeHotspotReport
import com.zendeno.frontend.mcp.hotspots.HotspotReports
import com.zendeno.frontend.mcp.support.PerformanceDataType
import com.zendeno.frontend.mcp.support.PerformanceView
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.Slugs
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.ThreadScope
import com.zendeno.frontend.mcp.support.ThreadStateFilter
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.ToolStateFilter
import com.zendeno.frontend.mcp.support.toJsonNode
import tools.jackson.databind.JsonNode

/**
 * Shared setup and rendering for the two performance projections that aggregate the very same records -
 * `performance.hotspots` (self-time leaves) and `performance.callTree` (full path trees).
 */
object PerformanceQuery {

  /**
   * Sets up a query from its raw arguments and returns the ready-to-render data. Parsing errors use the client
   * vocabulary; all sub inputs are measured against the selected subsystem's capabilities.
   *
   * @param toolName the tool name - `performance.callTree` selects [PerformanceView.CALL_TREE], anything else
   * [PerformanceView.HOTSPOTS].
   */
  fun run(
    toolName: String,
    arguments: Map<*, *>,
    session: Session,
    baseline: Session?,
  ): JsonNode {
    val subsystems = session.categories
    val supportedSubsystems = subsystems.filter { it.isSupported }

    // Without an explicit 'subsystem', the only supported one is used. With zero or several
    // supported subsystems the call fails and lists their names.
    val subsystemArg = arguments["subsystem"]?.toString()
                       ?: supportedSubsystems.singleOrNull()?.title
                       ?: throw ToolException("'subsystem' not provided" + " - pass it as a top-level parameter, values from availableSubsystems: ${supportedSubsystems.joinToString(", ") { it.title }}")
    val subsystem = Subsystem.findByName(subsystemArg, supportedSubsystems)
                    ?: throw ToolException("unknown subsystem: $subsystemArg")
    subsystem.checkSupported()
    // The baseline, when given, is switched to the same subsystem so both sessions are queried on
    // matching data.
    session.categoryRequired(subsystem)
    baseline?.categoryRequired(subsystem)
    val metric = resolveMetric(arguments, subsystem, session)
    // A derived payload metric has no thread-state dimension. An explicit 'threadStatus' is
    // rejected, and wall-clock (ALL) is used instead.
    val (threadStatus, statusNote) = if (metric != null) {
      val rawStatus = arguments["threadStatus"]?.toString()
      if (!rawStatus.isNullOrBlank()) {
        throw ToolException("'threadStatus' only applies to the 'duration' metric")
      }
      ThreadStateFilter.ALL to null
    } else {
      resolveThreadStatus(arguments, subsystem, session)
    }
    val aggregation = parseAggregation(arguments)
    val threadFilter = parseThreadFilter(arguments)

    // Only the exact tool name selects the call tree. Any other name, including unknown ones, gets
    // hotspots.
    var view = if (toolName == "performance.callTree") PerformanceView.CALL_TREE else PerformanceView.HOTSPOTS
    var note = statusNote
    // Call tree requests on a subsystem that lacks the capability are downgraded to hotspots with
    // a note instead of failing.
    if (view == PerformanceView.CALL_TREE && !subsystem.isAvailable) {
      view = PerformanceView.HOTSPOTS
      note = CallTreeSupport.joinNonBlank(note, "${PerformanceView.CALL_TREE} is not available for subsystem $subsystem. Showing ${PerformanceView.HOTSPOTS}.")
    }
    // Notes accumulate, so a status fallback note and this one can both appear in the output.
    if (threadFilter != ThreadScope.AllScope && subsystem.isAvailable && session.hasResults) {
      note = CallTreeSupport.joinNonBlank(note, "Async execution inlining requires all threads and is not applied to this thread-filtered view.")
    }

    val packageFilter = DatasetRegistry.getPackageFilter(arguments) ?: ""
    val payloadFilters = DatasetRegistry.getPayloadFilter(arguments)
    // Checked after the view downgrade but before building data, so a CPU request with
    // 'payloadFilter' always fails regardless of view.
    if (payloadFilters != null && subsystem == Subsystem.CPU) {
      throw ToolException("'payloadFilter' filters payload descriptions and is only available for probe subsystems, for cpu use 'packageFilter' to filter by classes")
    }

    val data = PerformanceDataType(
      subsystem = subsystem,
      viewType = view,
      threadStatus = threadStatus,
      aggregation = aggregation,
      filter = packageFilter,
      threadSelection = threadFilter,
      payloadFilter = payloadFilters ?: emptyList(),
      metric = metric,
    )
    // CPU hotspots and probe hotspots are rendered by different report builders. The call tree
    // uses one builder for both.
    return if (view == PerformanceView.HOTSPOTS) {
      if (subsystem == Subsystem.CPU) {
        HotspotReports.toJson(data, session, baseline, note)
      } else {
        ProbeHotspotReport.hotspotsJson(data, session, baseline, note)
      }
    } else {
      CallTreeBuilder.buildJson(data, session, baseline, note)
    }
  }

  /**
   * Resolves the `metric` arg to a [PayloadMetric]. `duration` (and the empty case) selects the duration; any other
   * value is matched by its slug against the selected probe's additional payload metrics, which run alongside the
   * fixed duration value. Returns null when no derived metric is selected. CPU has no additional metrics, so the
   * parameter is rejected there, symmetric to `threadStatus` on derived metrics.
   */
  private fun resolveMetric(arguments: Map<*, *>, subsystem: Subsystem, session: Session): PayloadMetric? {
    // Absent, blank and 'duration' (any case, surrounding spaces ignored) all yield null, meaning
    // the fixed duration value.
    val raw = arguments["metric"]?.toString()?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
              ?: return null
    if (raw == "duration") {
      return null
    }

    if (subsystem == Subsystem.CPU) {
      throw ToolException("'metric' is only available for probe subsystems," + " cpu is always measured as 'duration'")
    }
    val additionalMetrics = session.probe(subsystem).additionalPayloadMetrics
    // Matching compares the slug of each metric with the lowercased input, so the error lists
    // slugs, not raw metric names.
    return additionalMetrics.firstOrNull { Slugs.slugify(it) == raw }
      ?: throw ToolException("unknown metric '$raw' for subsystem ${subsystem.title}${
        if (additionalMetrics.isEmpty()) ", only 'duration' is available" else ", available values: duration, ${
          additionalMetrics.joinToString(", ") { metric -> Slugs.slugify(metric) }
        }"
      }")
  }

  /**
   * Validates and normalizes `thread` and `threadGroup`. Accepted thread forms are a thread id, `all` and `virtual`;
   * a blank value or `*` means all threads and the thread id -1 selects the virtual threads. `thread` and
   * `threadGroup` cannot be combined.
   */
  private fun parseThreadFilter(arguments: Map<*, *>): ThreadScope {
    // A blank value or '*' counts as not given. For example, thread='*' with threadGroup='main' is
    // accepted as a group filter.
    val threadInput = arguments["thread"]?.toString()?.trim().takeUnless { it.isNullOrBlank() || it == "*" }
    val groupInput = arguments["threadGroup"]?.toString()?.trim().takeUnless { it.isNullOrBlank() || it == "*" }

    if (threadInput != null && groupInput != null) {
      throw ToolException("'thread' and 'threadGroup' cannot be combined")
    }
    if (groupInput != null) {
      return ThreadScope.GroupScope(groupInput)
    }

    val thread = when {
      // 'all' and 'virtual' are matched case-insensitively and return directly. Only other input
      // is parsed as a number.
      threadInput == null || threadInput.lowercase() == "all" -> return ThreadScope.AllScope
      threadInput.lowercase() == "virtual" -> return ThreadScope.VirtualScope
      else -> threadInput.toLongOrNull()
              ?: throw ToolException("'thread' must be 'all', 'virtual' or a thread id from threads.list")
    }
    // The id -1 is an alias for 'virtual', so it never reaches SingleScope.
    if (thread == -1L) {
      return ThreadScope.VirtualScope
    }
    return ThreadScope.SingleScope(thread)
  }

  /**
   * Resolves the `threadStatus` arg to a concrete filter. Defaults to wall-clock for a probe subsystem, and to
   * runnable for cpu. An explicit status the snapshot cannot serve falls back with a warning that names what is
   * shown. JFR payloads are event durations, so an explicit status is invalid there.
   *
   * @return the filter and the note for the tool output (null when nothing needs saying)
   */
  private fun resolveThreadStatus(
    arguments: Map<*, *>,
    subsystem: Subsystem,
    session: Session,
  ): Pair<ThreadStateFilter, String?> {
    val raw = arguments["threadStatus"]?.toString()?.trim()
    if (raw.isNullOrBlank()) {
      val default = if (subsystem == Subsystem.CPU) ThreadStateFilter.RUNNING else ThreadStateFilter.ALL
      return default to null
    }
    // The key is compared lowercased, so 'Running' and 'running' are equal. The raw text is echoed
    // in the error only through the list of valid names.
    val requested = ThreadStateFilter.entries.firstOrNull { it.key == raw.lowercase() }
                    ?: throw ToolException("'threadStatus' must be one of ${ThreadStateFilter.names.joinToString(", ")}")

    val snapshot = session.stateFilter
    if (subsystem != Subsystem.CPU) {
      // This snapshot state is rejected outright for probes rather than downgraded, since payload
      // times there are event durations.
      if (snapshot == ToolStateFilter.SPECIFIC_STATES) {
        throw ToolException("'threadStatus' is not available for JFR probe subsystems," + " the payload times are event durations")
      }
      // Probe subsystems fall back to wall-clock (ALL), while CPU below falls back to runnable.
      if (!snapshot.accepts(requested)) {
        return ThreadStateFilter.ALL to "The thread status '$requested' is not available for the current snapshot. " + "Using wall clock time."
      }
      return requested to null
    }

    // For CPU the note distinguishes a refused wall-clock request from any other refused status.
    if (!snapshot.accepts(requested)) {
      val note = if (requested == ThreadStateFilter.ALL) {
        "Wall time is not available for the current snapshot. Using runnable time."
      }
      else {
        "Only the runnable thread status is available for the current snapshot. Using runnable time."
      }
      return ThreadStateFilter.RUNNING to note
    }
    return requested to null
  }

  /**
   * Parses an optional aggregation argument; defaults to no aggregation.
   */
  fun parseAggregation(arguments: Map<*, *>): AggregationType {
    val raw = arguments["aggregation"]?.toString()?.trim()
    if (raw.isNullOrBlank()) {
      return AggregationType.NONE
    }
    // Lowercased before lookup, so names match case-insensitively.
    return AggregationType.fromName(raw.lowercase())
           ?: throw ToolException("'aggregation' must be one of ${AggregationType.entries.joinToString(", ") { it.label() }}")
  }

  /**
   * Drills the callee subtree of one visible subtree in either projection - the hotspot leaf hierarchy
   * or the call path tree. The setup and render location sit here with the top-level entry points;
   * each projection's build-and-walk stays with its builder.
   */
  fun render(id: Long, internalId: Int, data: PerformanceDataType, session: Session, baseline: Session?): JsonNode = data.viewType.let { view ->
    if (view == PerformanceView.HOTSPOTS) {
      if (data.isDefaultSubsystem) {
        // No internalId is passed here; internalId only affects the probe hotspot and call tree drill-downs.
        HotspotReports.toNodeJson(id, data, session, baseline)
      }
      else {
        ProbeHotspotReport.callersJson(id, internalId, data, session, baseline)
      }
    }
    else {
      CallTreeBuilder.buildCallTreeJson(id, internalId, data, session, baseline)
    }
  }.toJsonNode()
}
