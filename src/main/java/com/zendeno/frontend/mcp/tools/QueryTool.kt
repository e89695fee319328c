/*
 * Exposes a jq-based query tool on the MCP server. toolSpecification builds the input and output
 * schemas and registers handleCall as the callback. Each call reads the dataset, expression, byte
 * budget and dataset arguments. It fetches the dataset unless the expression is a lone builtin
 * call, evaluates the expression with builtins bound to the session and optional baseline, and
 * truncates the result to the budget. The session's repeat tracker, keyed by dataset, arguments,
 * expression and budget, turns an identical earlier answer into an unchanged marker or an error.
 * Otherwise the result is returned with an optional property note and follow-up hints.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.getLongArg
import com.zendeno.frontend.mcp.support.objectSchema
import com.zendeno.frontend.mcp.support.requireStringArg
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.JsonNodeFactory
import tools.jackson.databind.node.ObjectNode

/** The query tool. Datasets are materialized lazily, cached per session and queried with a
 *  jq expression. Each query is independent - no current object is remembered, so every object-needing
 *  builtin takes the id as explicit argument. */
class QueryTool {

  /**
   * Builds the input schema property by property, with only dataset and expression required, and
   * wraps the tool through ZendeNoMcpServer.createCallToolSpec; the returned specification
   * captures this instance.
   */
  fun toolSpecification(): McpServerFeatures.SyncToolSpecification {
    val properties = mutableMapOf<String, Any>()
    properties[DATASET_ARG] = mapOf(
      "type" to "string",
      "enum" to DatasetRegistry.datasetNames,
      "description" to "The dataset to query. The zendeno://datasets resource documents all datasets with " +
          "arguments, row formats and examples, check_status lists them with availability for the current session")
    // Each ArgSpec is added here as a top-level property and again inside the args object below;
    // handleCall passes both the raw arguments and the args object to DatasetRegistry.mergeArgs.
    for (arg in ArgSpec.all()) properties[arg.name()] = arg.schema()
    properties[EXPRESSION_ARG] = mapOf(
      "type" to "string",
      "description" to "The jq expression, passed as a plain JSON string without surrounding quotes. . returns the " +
          "dataset unchanged. Datasets are objects, the rows are in the hotspots, callTree, classes or " +
          "biggestObjects array. Filtering, sorting, projection and aggregation belong in the expression. " +
          "Examples: .hotspots | sort_by(-.percent) | .[0:10], .hotspots | map({method, percent, expansionId}) | .[0:5] " +
          "(keep expansionId for drill-downs) or " +
          ".hotspots | group_by(.method | split(\".\")[0]) | map({pkg: .[0].method, hotspots: length}) " +
          "(delivered rows only, exact rollups of the complete recording come from the aggregation parameter). " +
          "Project tree rows one level at a time: .callTree | map({method, micros, children: [(.children // [])[] | .method]}) - " +
          "children and callers are omitted on leaves and omitted arrays cannot be iterated, and multi-step values in an object " +
          "construction must be wrapped in parens: {key: (expr | filter)}. Drill down with the builtin " +
          "expand(expansionId) inline: .hotspots | sort_by(-.percent) | .[0] | {method, callers: expand(.expansionId).callers}. " +
          "Retained classes of a biggest object with the builtin retained(id): .biggestObjects | sort_by(-.retainedSize) | .[0] | {class, retained: retained(.id).classes}. " +
          "Combined size analysis of an object set with the builtin sizes([ids]): .biggestObjects | {top: .[0:3] | map(.class), sizes: sizes([.[0:3][].id])}. " +
          "References of a heap object with the builtins incoming(id)/outgoing(id): .instances[0] | {name, heldBy: incoming(.id).referrers | map(.class)}. " +
          "GC root paths with pathToRoot(id) and value previews with preview(id): .instances[0] | {name, value: preview(.id), keptAliveBy: pathToRoot(.id).paths[0].path | map(.class)}. " +
          "Capture the input before binding variables: . as \$rows | ((map(.micros) | add) as \$t | ...), wrap generators in constructions with [...]. " +
          "Keep results small: project fields and slice with .[0:N].")
    // The nested args object carries only each argument's type, not the full schema used for the
    // top-level properties.
    properties[ARGS_ARG] = mapOf(
      "type" to "object",
      "description" to "Arguments for parametric datasets, see the zendeno://datasets resource or the datasets list in check_status",
      "properties" to ArgSpec.all().associate { it.name() to mapOf("type" to it.type()) })
    properties[LIMIT_BYTES_ARG] = mapOf(
      "type" to "integer",
      "description" to "Optional byte budget for the result, default $DEFAULT_LIMIT_BYTES. Larger results are truncated and marked as such")

    val schema = objectSchema(properties, listOf(DATASET_ARG, EXPRESSION_ARG))
    val tool = McpSchema.Tool.builder(QUERY_ARG, schema)
      .description("Query a performance or heap dataset with a jq expression and return the result. " +
          "The dataset is materialized lazily and cached per session. " +
          "Each query is independent, there is no current object: builtins take explicit ids bound from " +
          "earlier results, e.g. .instances[0].id as \$id | {value: preview(\$id), " +
          "keptAliveBy: pathToRoot(\$id).paths[0].path | map(.class)}")
      .outputSchema(mapOf(
        "type" to "object",
        "properties" to mapOf(
          "dataset" to mapOf("type" to "string"),
          "evalMillis" to mapOf("type" to "integer"),
          "result" to mapOf("description" to "whatever the jq expression produced: object, array or scalar"),
          "unchanged" to mapOf("type" to "boolean"),
          "note" to mapOf("type" to "string")),
        "required" to listOf("dataset", "evalMillis")))
      .build()
    // The lambda forwards every call to handleCall with this instance as the tool, so the private
    // helpers run against it.
    return ZendeNoMcpServer.createCallToolSpec(tool) { request, session, baseline ->
      handleCall(this, request, session, baseline)
    }
  }

  /**
   * requireStringArg rejects a call that lacks dataset or expression, and a ToolException is
   * thrown when the tracker flags an identical result as repeated.
   */
  private fun handleCall(tool: QueryTool, request: McpSchema.CallToolRequest, session: Session, baseline: Session?): ObjectNode {
    val dataset = requireStringArg(request, DATASET_ARG)
    val expression = requireStringArg(request, EXPRESSION_ARG)
    // An absent limitBytes falls back to 24000; toInt keeps only the low 32 bits of the long, so
    // values beyond Int range wrap.
    val limitBytes = getLongArg(request, LIMIT_BYTES_ARG)?.toInt() ?: DEFAULT_LIMIT_BYTES
    // An args value that is not a map fails the as? cast and becomes an empty map.
    @Suppress("UNCHECKED_CAST")
    val args = request.arguments()[ARGS_ARG] as? Map<String, Any> ?: emptyMap()
    val argsMap = DatasetRegistry.mergeArgs(request.arguments(), args)

    // Example: dataset hotspots, merged args {thread=main}, expression .hotspots[0] and budget
    // 24000 give the key hotspots|thread=main|.hotspots[0]|24000.
    val cacheKey = "$dataset|" + argsMap.entries.joinToString(",") { (k, v) -> "$k=$v" } +
      "|$expression|$limitBytes"

    //builtin-only expressions ignore their input, so no dataset is fetched for them
    val node = if (tool.isBuiltinOnly(expression)) JsonNodeFactory.instance.objectNode()
               else DatasetRegistry.fetchDataset(dataset, argsMap, session, baseline)

    // Only evaluation is timed; dataset fetching above and truncation below are not counted in
    // evalMillis.
    val start = System.nanoTime()
    val context = ContextPair(session, baseline)
    // Builtins are resolved through the three handler sets ToolRegistry builds for this session
    // and baseline pair.
    var result = JqEvaluator.evaluate(expression, node, ToolRegistry.objectHandlers(context),
      ToolRegistry.objectStringHandlers(context), ToolRegistry.listHandlers(context))
    val evalMillis = (System.nanoTime() - start) / 1_000_000
    // Truncation happens before the repeat check, so the tracker compares the text the caller
    // actually receives.
    result = JqEvaluator.truncateToBudget(result, limitBytes)

    val resultText = result.toString()
    val repeats = session.repeatTracker()
    // A matching earlier value under the same key short-circuits; isRepeated then decides between
    // raising an error and returning a small marker without the result.
    if (repeats.isSameValue(cacheKey, resultText)) {
      if (repeats.isRepeated(cacheKey)) {
        throw ToolException("this exact query was already answered in this session and the recorded data will " +
            "not change - change the arguments or expression, or answer from the data you already have")
      }
      val unchanged = ZendeNoMcpServer.jsonMapper.createObjectNode()
      unchanged.put("dataset", dataset)
      unchanged.put("evalMillis", evalMillis)
      unchanged.put("unchanged", true)
      unchanged.put("note", "identical to a recent query in this session - the recorded data is final, use " +
          "the result you already received or change the query")
      return unchanged
    }
    // A new or changed result replaces whatever the tracker held for this key before it is
    // remembered.
    repeats.forget(cacheKey)
    repeats.remember(cacheKey, resultText)

    val out = ZendeNoMcpServer.jsonMapper.createObjectNode()
    out.put("dataset", dataset)
    out.put("evalMillis", evalMillis)
    out.set("result", result)
    // For builtin-only calls the node is just an empty placeholder object, so the property hint is
    // skipped there.
    if (!tool.isBuiltinOnly(expression)) {
      JqEvaluator.unknownPropertyHint(expression, node)?.let { out.put("note", it) }
    }
    // The hints field is added only when at least one hint applies.
    tool.suggestNextTools(expression, resultText)?.let { out.put("suggestedNextTools", it) }
    return out
  }

  /** Hints at follow-up queries, derived from the expression and the result text - null if none apply. */
  private fun suggestNextTools(expression: String, resultJson: String): String? {
    // Hints come from two sources: regexes over the expression for the aggregate builtins, and
    // substring checks on the serialized result for marker fields.
    val hints = mutableListOf<String>()
    if (Regex("""\b(referrersByClass|referrersByField)\s*\(""").containsMatchIn(expression)) hints += "drill into a row of the aggregate with " +
        "incoming(id; \"class or field descriptor from a row\") to get its objects as ids"
    if (Regex("""\b(referencesByClass|referencesByField)\s*\(""").containsMatchIn(expression)) hints += "drill into a row of the aggregate with " +
        "outgoing(id; \"class or field descriptor from a row\") to get its objects as ids"
    // These checks rely on the compact toString form with no space after the colon, and they match
    // the field at any nesting depth.
    if (resultJson.contains("\"moreAvailable\":true")) hints += "a filter argument on incoming/outgoing " +
        "returns the rows of one class or field group beyond the cap"
    if (resultJson.contains("\"instancesTotal\":")) hints += "heap.sizes with the same class and filter " +
        "returns the combined sizes of the complete set"
    if (resultJson.contains("\"set\":")) hints += "the set value feeds the set parameter of " +
        "heap.sizes, heap.instances and heap.inspectionResult and the " +
        "referrersByClass/referencesByClass builtins"
    if (resultJson.contains("\"hotspotsBelowCutoff\":")) hints += "the delivered rows exclude below-cutoff hotspots, " +
        "the aggregation parameter with class or package gives exact rollups including them"
    // Several hints are joined with semicolons; an empty list joins to an empty string and becomes
    // null.
    return hints.joinToString("; ").ifBlank { null }
  }

  /** True for a single builtin call whose arguments refer neither to the input nor to variables. */
  private fun isBuiltinOnly(expression: String): Boolean {
    // Everything from the first '(' onward must be free of '.' and '$', so text after the call's
    // closing parenthesis is accepted too.
    val trimmed = expression.trim()
    val name = trimmed.substringBefore('(')
    if (trimmed.getOrNull(name.length) != '(' || name !in ToolRegistry.names) return false
    // Example: sizes([1,2]) splits into the name sizes followed by '('; if sizes is a registered
    // name and the rest has no '.' or '$', the call is builtin-only. preview(.id) fails on the
    // '.', and .foo has no '(' at all, so getOrNull returns null.
    return trimmed.substring(name.length).none { it == '.' || it == '$' }
  }

  /**
   * Argument names and the default budget used by both the schema and handleCall.
   */
  companion object {
    const val QUERY_ARG = "query"
    const val DATASET_ARG = "dataset"
    const val EXPRESSION_ARG = "expression"
    const val ARGS_ARG = "args"
    const val LIMIT_BYTES_ARG = "limitBytes"
    /**
     * Applied when limitBytes is omitted; the schema description also quotes it.
     */
    const val DEFAULT_LIMIT_BYTES = 24000
  }
}
