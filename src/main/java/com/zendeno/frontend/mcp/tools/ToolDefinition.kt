package com.zendeno.frontend.mcp.tools

import tools.jackson.databind.JsonNode

/**
 * A public MCP tool: its signature, description, category, and handlers.
 * The name is derived from the signature.
 */
class ToolDefinition(
  val signature: String,
  val description: String,
  val purpose: String,
  val category: ToolCategory,
  val note: String? = null,
  val handler: ((params: Any, context: ContextPair) -> JsonNode)? = null,
  val namedHandler: ((params: Any, filter: String, context: ContextPair) -> JsonNode)? = null,
  val listHandler: ((params: List<Long>, context: ContextPair) -> JsonNode)? = null,
) {
  /**
   * The name is the text before the first '(', e.g. "listThreads(limit)" gives "listThreads". A
   * signature without '(' is used whole.
   */
  val name: String = signature.substringBefore('(')
}
