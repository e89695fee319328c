/*
 * The fixed set of categories that a ToolDefinition is tagged with.
 */
package com.zendeno.frontend.mcp.tools

enum class ToolCategory {
  PERFORMANCE,
  PERFORMANCE_THREADS,
  PERFORMANCE_OR_THREAD_DUMPS,
  HEAP,
  ALLOCATION,
}
