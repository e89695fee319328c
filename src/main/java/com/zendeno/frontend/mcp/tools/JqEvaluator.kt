/*
 * Compiles a jq expression in the jq 1.7 dialect of jackson-jq and runs it against a JsonNode on a
 * shared pool thread under a time budget. Caller-supplied builtins are registered in a fresh child
 * scope of a shared builtin scope, and their results are memoized per distinct argument. Compile
 * and runtime failures come back as ToolException, with hints derived from the expression text and
 * the shape of the input. Outputs are folded into a single node: none, one, or an array of all of
 * them. Separate helpers shrink a result to a character budget and suggest top-level properties
 * for a mistyped leading field.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.frontend.mcp.support.ThreadPools
import com.zendeno.frontend.mcp.support.ToolException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import net.thisptr.jackson.jq.BuiltinFunctionLoader
import net.thisptr.jackson.jq.Expression
import net.thisptr.jackson.jq.JsonQuery
import net.thisptr.jackson.jq.PathOutput
import net.thisptr.jackson.jq.Scope
import net.thisptr.jackson.jq.Version
import net.thisptr.jackson.jq.Versions
import net.thisptr.jackson.jq.exception.JsonQueryException
import net.thisptr.jackson.jq.path.Path
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.node.ArrayNode
import tools.jackson.databind.node.JsonNodeFactory
import tools.jackson.databind.node.ObjectNode

/**
 * Holds no per-query state. The base scope and the pool are shared, while scopes and memos are
 * built fresh for each query that supplies builtins.
 */
object JqEvaluator {

    val mapper: JsonMapper = JsonMapper.builder().build()

    private val nodeFactory: JsonNodeFactory = JsonNodeFactory.instance
    /**
     * A missing or non-numeric property falls back to 10 seconds; this budget applies to expressions
     * that call no builtin.
     */
    private val timeoutSeconds: Int = System.getProperty("zendeno.mcpJqTimeoutSeconds")?.toIntOrNull() ?: 10
    /**
     * The first of two system properties that parses as a Long wins, else 180 seconds. The longer
     * budget is used only when builtins are supplied and the expression text matches
     * expandingFunctionPattern.
     */
    private val heapTimeoutSeconds: Long = System.getProperty("zendeno.mcpHeapTimeoutSeconds")?.toLongOrNull()
        ?: System.getProperty("zendeno.mcpJqBuiltinTimeoutSeconds")?.toLongOrNull() ?: 180L
    /**
     * Limits how many distinct arguments each builtin may receive within one query (default 20).
     * memoizedCall enforces this limit.
     */
    private val maxExpands: Int = System.getProperty("zendeno.mcpJqMaxExpands")?.toIntOrNull() ?: 20
    private val executor: ExecutorService = ThreadPools.cachedPool
    /**
     * The jq 1.7 builtins are loaded once. Queries without custom builtins run in this scope
     * directly, and custom builtins go into a child scope so this one is never modified.
     */
    private val baseScope: Scope = Scope.newEmptyScope().also {
        BuiltinFunctionLoader.getInstance().loadFunctions(Versions.JQ_1_7, it)
    }

    /**
     * Wraps the single expand callback as a one-argument builtin named "expand". Because
     * buildScope passes string arguments through as strings, a string argument reaches
     * invokeExpand and is rejected there.
     */
    fun query(expression: String, node: JsonNode, expand: ((Long) -> JsonNode)? = null): JsonNode {
        val functions = if (expand == null) emptyMap<String, (Any) -> JsonNode>()
        else mapOf("expand" to { arg: Any -> invokeExpand(expand, arg) })
        return evaluate(expression, node, functions)
    }

    fun evaluate(
        expression: String,
        node: JsonNode,
        functions: Map<String, (Any) -> JsonNode>,
        objectFunctions: Map<String, (Any, String) -> JsonNode> = emptyMap(),
        listFunctions: Map<String, (List<Long>) -> JsonNode> = emptyMap(),
    ): JsonNode {
        // Compilation runs on the calling thread, so syntax errors are reported without submitting
        // work to the pool.
        val compiled = try {
            JsonQuery.compile(expression, Versions.JQ_1_7)
        } catch (error: Exception) {
            val hint = compileHint(expression)
            // For a 150-character expression, the message ends with characters 81 to 150, which
            // makes the usually faulty end visible.
            val tail = if (expression.length > 100) {
                ", expression tail: ..." + expression.takeLast(70)
            } else {
                ""
            }
            throw ToolException("jq compile error: ${error.message ?: "invalid expression"}$tail$hint")
        }
        // Both the worker's ToolException and any other failure surface through the future as an
        // ExecutionException.
        val future = executor.submit(Callable { runQuery(functions, objectFunctions, listFunctions, compiled, node, expression) })
        // The budget is chosen by plain text matching: a builtin name that appears only inside a
        // string literal also selects the long budget, provided some builtin map is non-empty.
        try {
            // queries that call expansion builtins get the longer heap budget
            return future.get(
                if (hasNoBuiltins(functions, objectFunctions, listFunctions) || !expandingFunctionPattern.containsMatchIn(expression)) timeoutSeconds.toLong() else heapTimeoutSeconds,
                TimeUnit.SECONDS
            )
        } catch (error: TimeoutException) {
            // Requests interruption of the worker. The caller gets the ToolException whether or
            // not evaluation actually stops.
            future.cancel(true)
            throw ToolException("jq expression exceeded the time budget, simplify the expression or query a narrower dataset")
        } catch (error: ExecutionException) {
            // runQuery already turns every Exception from apply into a ToolException with hints,
            // which is rethrown unchanged. The generic wrapping below covers failures outside that
            // catch, such as Errors.
            val cause = error.cause ?: error
            if (cause is ToolException) throw cause
            val causeMessage: String = cause.message ?: cause.toString()
            throw ToolException("jq evaluation failed: $causeMessage")
        }
    }

    /** True when none of the builtin maps holds a function: such a query runs in the shared scope under the short budget. */
    private fun hasNoBuiltins(vararg builtins: Map<String, *>) = builtins.all { it.isEmpty() }

    /**
     * Runs on a pool thread. It picks the scope, collects every output and converts any evaluation
     * exception into a ToolException.
     */
    private fun runQuery(
        functions: Map<String, (Any) -> JsonNode>,
        objectFunctions: Map<String, (Any, String) -> JsonNode>,
        listFunctions: Map<String, (List<Long>) -> JsonNode>,
        compiled: JsonQuery,
        node: JsonNode,
        expression: String,
    ): JsonNode {
        // Gathers outputs in emission order. apply calls the lambda once per result.
        val collected = mutableListOf<JsonNode>()
        try {
            compiled.apply(
                if (hasNoBuiltins(functions, objectFunctions, listFunctions)) {
                    baseScope
                } else {
                    // A new scope per query also gives each query empty memos, so maxExpands
                    // counts only within this evaluation.
                    buildScope(
                        functions,
                        objectFunctions,
                        listFunctions
                    )
                }, node
            ) { collected.add(it) }
        } catch (error: Exception) {
            // The builtin names are listed so the "Function x/n does not exist" hint can show what
            // is actually callable.
            val names = (functions.keys + objectFunctions.keys + listFunctions.keys).distinct().joinToString(", ")
            val message = error.message ?: "evaluation failed"
            throw ToolException("jq runtime error: ${explainError(message, node, names, expression)}")
        }
        // no output becomes null, several outputs are gathered into an array
        return when (collected.size) {
            // For example, `.rows[]` over an empty array yields null, while `.[]` over [1,2]
            // yields [1,2]. A single output that is itself an array is returned unwrapped, so it
            // looks the same as several scalar outputs.
            0 -> nodeFactory.nullNode()
            1 -> collected[0]
            else -> nodeFactory.arrayNode().apply { collected.forEach { add(it) } }
        }
    }

    // Shrinks a result so that its serialized form fits into the given number of characters.
    fun truncateToBudget(node: JsonNode, budget: Int): JsonNode {
        // Length is measured in characters of the compact serialization, not bytes.
        if (node.toString().length <= budget) return node
        when (node) {
            is ArrayNode -> {
                val out = nodeFactory.arrayNode()
                var remaining = budget
                for (element in node) {
                    // The +1 accounts for the comma separator. With budget 10, the strings "abc"
                    // (5 chars + 1 = 6) and "de" (4 + 1 = 5) produce a kept "abc" and a stop at
                    // "de", because 5 exceeds the remaining 4.
                    val size = element.toString().length + 1
                    // The loop stops at the first element that does not fit rather than skipping
                    // it, so the kept items are always a prefix. Only element text is counted, not
                    // the wrapper fields.
                    if (size > remaining) break
                    remaining -= size
                    out.add(element)
                }
                return nodeFactory.objectNode().apply {
                    set("items", out)
                    put("truncated", true)
                    put("totalItems", node.size())
                    put("note", "result truncated to fit the byte budget, project fields and slice arrays in the expression to select less")
                }
            }

            is ObjectNode -> {
                val obj = nodeFactory.objectNode()
                // All fields draw on this one budget in property order, so earlier fields consume
                // it first.
                var remaining = budget.coerceAtLeast(0)
                val truncatedFields = mutableListOf<String>()
                for (name in node.propertyNames()) {
                    val value = node.get(name)
                    // Array fields keep a prefix of their elements and are always set, even when
                    // empty. Other values are either kept whole or dropped.
                    if (value.isArray) {
                        val arr = nodeFactory.arrayNode()
                        var narrowed = false
                        for (element in value) {
                            val size = element.toString().length + 1
                            if (size > remaining) {
                                narrowed = true
                                break
                            }
                            remaining -= size
                            arr.add(element)
                        }
                        obj.set(name, arr)
                        if (narrowed || arr.size() < value.size()) truncatedFields.add(name)
                    } else {
                        val size = value.toString().length
                        // Unlike the array branch, a value that does not fit does not end the
                        // loop, so a later, smaller field can still be kept.
                        if (size > remaining) {
                            truncatedFields.add(name)
                        } else {
                            remaining -= size
                            obj.set(name, value)
                        }
                    }
                }
                // The markers are added only when something was cut. Since keys and braces are not
                // counted, the result can come back unflagged even though the input exceeded the
                // budget.
                if (truncatedFields.isNotEmpty()) {
                    obj.put("truncated", true)
                    val fields = obj.putArray("truncatedFields")
                    truncatedFields.forEach { fields.add(it) }
                    obj.put("note", "result truncated to fit the byte budget, project fields and slice arrays in the expression to select less")
                }
                return obj
            }

            else -> {
                return nodeFactory.objectNode().apply {
                    put("truncated", true)
                    // Scalars become a text preview capped at both the budget and 2000 characters.
                    // A negative budget gives an empty preview.
                    put("textPreview", node.toString().take(budget.coerceIn(0, 2000)))
                }
            }
        }
    }

    /**
     * Checks run in order and the first match supplies the hint; otherwise the hint is empty.
     */
    private fun compileHint(expression: String): String {
        val trimmed = expression.trim()
        if ((trimmed.startsWith("'") && trimmed.endsWith("'")) || (trimmed.startsWith("\"") && trimmed.endsWith("\""))) {
            return " - the expression itself must not be wrapped in quotes, pass the jq expression directly: .instances[0:3], not '.instances[0:3]'"
        }
        // Matches a dot-identifier followed by "(", as in `.sort_by(.x)`.
        if (Regex("""\.\w+\s*\(""").containsMatchIn(expression)) {
            return " - jq has no method syntax, call functions free-standing: sort_by(.field), not .sort_by(.field)"
        }
        // Matches a colon, a parenthesized group without nested parentheses, then a pipe, as in
        // `{k: (.a) | length}`.
        if (Regex(""":\s*\([^()]*\)\s*\|""").containsMatchIn(expression)) {
            return " - a pipe inside an object construction ends the object, wrap multi-step values in parens: {key: (.field // [] | map(.name))}"
        }
        return ""
    }

    /**
     * Matches a listed name as a whole word followed by optional spaces and "(". Both the timeout
     * choice and the error hints use it.
     */
    private val expandingFunctionPattern = Regex(
        """\b(expand|pathToRoot|retained|sizes|incoming|outgoing|referrersByClass|referencesByClass|referrersByField|referencesByField|objectsAllocatedAt|allocatedClasses|preview|threads)\s*\("""
    )

    // Appends a hint on how to fix the expression to a jq runtime error message.
    private fun explainError(
        message: String,
        node: JsonNode,
        functionNames: String,
        expression: String = "",
    ): String {
        // When an expanding builtin is called, the failing value may not be a dataset row, so
        // hints built from the dataset's fields are replaced by expansionSuffix.
        val afterExpansion: Boolean = expandingFunctionPattern.containsMatchIn(expression)
        val expansionSuffix =
            "; the failing value comes from an expansion builtin or nested child rows whose fields differ from the dataset rows - inspect them with | keys at that point in the pipeline"
        // The checks are ordered and the first match returns. An unmatched message is returned
        // unchanged.
        if (message.contains("cannot be negated")) {
            if (afterExpansion) {
                return "$message - sort_by(-.field) needs a numeric field that exists on the rows$expansionSuffix"
            }
            val fields: List<String> = rowFieldNames(node, numericOnly = true)
            val known: String = if (fields.isEmpty()) "" else ", numeric fields on the rows: ${fields.joinToString(", ")}"
            return "$message - sort_by(-.field) needs a numeric field that exists on the rows$known, check the rows description of the dataset in check_status"
        }
        // For "Function foo/1 does not exist", the hint names 'foo'.
        Regex("""Function (\w+)/\d+ does not exist""").find(message)?.let { match ->
            return "$message - '${match.groupValues[1]}' is not a jq function here; datasets are queried via the dataset parameter, available builtins: $functionNames"
        }
        if ("Cannot iterate over null" in message) {
            // The hint falls back to expansionSuffix both after an expansion and when the input
            // has no array property.
            val hint = if (afterExpansion) null else {
                arrayPropertyNames(node).takeIf { it.isNotEmpty() }
                    ?.let { " (the rows of this dataset are in ${it.joinToString(" or ") { dotted(it) }})" }
            } ?: expansionSuffix
            return "$message - absent values cannot be iterated: optional nested arrays like children or callers are omitted when empty, write (.field // [])[] to iterate them$hint"
        }
        if (Regex("""(\w+)(/\d+)? is not applicable to NULL""").find(message) != null) {
            if (afterExpansion) {
                return "$message - the projected field does not exist on the failing value$expansionSuffix"
            }
            val fields: List<String> = rowFieldNames(node, numericOnly = false)
            val rows: String = if (fields.isEmpty()) "" else "; existing row fields: ${fields.joinToString(", ")}"
            return "$message - the projected field does not exist on the rows of this dataset$rows, the rows description in the datasets section of check_status lists all fields and an example"
        }
        if ("Cannot index object with object" in message || "not applicable to OBJECT" in message) {
            if (afterExpansion) {
                return "$message - the failing value is an object, not an array$expansionSuffix"
            }
            val arrays: List<String> = arrayPropertyNames(node)
            val where: String = if (arrays.isEmpty()) "" else
                " (the rows are in ${arrays.joinToString(" or ") { dottedField(it) }})"
            // Without an array property, the example defaults to `.instances`.
            val example = if (arrays.isEmpty()) ".instances | .[0:3]" else ".${arrays.first()} | .[0:3]"
            return "$message - the input is an object, not an array; the rows live in a named array property$where, write $example or $example | sort_by(-.field) instead of .[0:3] or . | sort_by(...)"
        }
        // For `Cannot index array with string "name"` on an input with an `instances` array, the
        // hint becomes `.instances[] | .name or .instances | map(.name)`. Without an array
        // property, the prefix is empty.
        Regex("""Cannot index array with string "([^"]+)"""").find(message)?.let { match ->
            val name: String = match.groupValues[1]
            val array: String = firstArrayProperty(node)?.let { dottedField(it) } ?: ""
            return "$message - arrays have no named fields, iterate the elements first: $array[] | .$name or $array | map(.$name)"
        }
        if (Regex("Cannot index string with").containsMatchIn(message)) {
            val array: String? = firstArrayProperty(node)
            val iterate = if (array != null) " .$array[] | {field, other}" else " map({field, other})"
            return "$message - an earlier projection produced strings, select fields before projecting them:$iterate"
        }
        if (Regex("Cannot index object with (number|boolean)").containsMatchIn(message)) {
            val array: String? = firstArrayProperty(node)
            val example = if (array != null) ", write .$array | .[0] or .$array | .[0:3]" else ""
            return "$message - numbers index arrays, field names index objects$example"
        }
        return message
    }

    /**
     * Returns names in the object's property order; non-objects yield an empty list.
     */
    private fun arrayPropertyNames(node: JsonNode): List<String> =
        if (!node.isObject) emptyList() else node.propertyNames().filter { node.get(it)?.isArray == true }

    private fun firstArrayProperty(node: JsonNode): String? = arrayPropertyNames(node).firstOrNull()

    // Field names of the first object row found in an array property of the dataset.
    private fun rowFieldNames(node: JsonNode, numericOnly: Boolean): List<String> {
        if (!node.isObject) return emptyList()
        for (name in node.propertyNames()) {
            val array = node.get(name)
            if (array != null && array.isArray && !array.isEmpty && array[0].isObject) {
                val row = array[0]
                val fields = row.propertyNames().filter { !numericOnly || row.get(it).isNumber }
                if (fields.isNotEmpty()) return fields
            }
        }
        return emptyList()
    }

    /**
     * Takes the leading `.identifier` of the expression. For example, `.items[0]` against
     * {"instances":…, "meta":…} gives "no 'items' property - top-level properties: instances,
     * meta". It returns null for non-objects, for expressions without a leading identifier, or
     * when the property exists.
     */
    fun unknownPropertyHint(expression: String, node: JsonNode): String? {
        if (!node.isObject) return null
        val head: String = Regex("""^\s*\.([A-Za-z_]\w*)""").find(expression)
            ?.groupValues?.get(1) ?: return null
        if (node.has(head)) return null
        val top = node.propertyNames().joinToString(", ")
        return "the dataset object has no '$head' property - top-level properties: $top"
    }

    // Caches builtin results per argument and limits the number of distinct arguments per query.
    private fun memoizedCall(
        memo: MutableMap<Any, JsonNode>,
        key: Any,
        name: String,
        produce: () -> JsonNode,
    ): JsonNode {
        // A cached key is served even once the cap is reached. With a cap of 20, the 21st distinct
        // argument throws, while repeats of the first 20 still succeed.
        memo[key]?.let { return it }
        if (memo.size >= maxExpands) {
            // This is a JsonQueryException, so runQuery wraps it as a jq runtime error with hints.
            throw JsonQueryException("$name() used for more than $maxExpands distinct arguments in a single query, use fewer or query them individually")
        }
        return produce().also { memo[key] = it }
    }

    private fun invokeWithId(function: (Any, String) -> JsonNode, id: JsonNode, filter: String): JsonNode =
        function(id.asLong(), filter)

    private fun invokeList(function: (List<Long>) -> JsonNode, ids: List<Long>): JsonNode =
        function(ids)

    private fun invokeSingle(function: (Any) -> JsonNode, key: Any): JsonNode =
        function(key)

    /**
     * Number keys come from buildScope as Long, and other keys as String.
     */
    private fun invokeExpand(function: (Long) -> JsonNode, arg: Any): JsonNode = when (arg) {
        is Number -> function(arg.toLong())
        else -> throw JsonQueryException("expand() requires a numeric expansionId from a previous query")
    }

    private fun dotted(name: String): String = ".$name"

    private fun dottedField(name: String): String = ".$name"

    private fun nodeText(node: JsonNode): String = node.toString()

    private fun buildScope(
        functions: Map<String, (Any) -> JsonNode>,
        objectFunctions: Map<String, (Any, String) -> JsonNode>,
        listFunctions: Map<String, (List<Long>) -> JsonNode>,
    ): Scope {
        // Memos are keyed by builtin name, so a name present in more than one map shares one memo
        // and one cap.
        val memos = HashMap<String, MutableMap<Any, JsonNode>>()
        // The child scope resolves jq builtins from baseScope and holds this query's additions.
        val scope = Scope.newChildScope(baseScope)
        objectFunctions.forEach { (name, function) ->
            val memo = memos.getOrPut(name) { HashMap() }
            scope.addFunction(
                name, 2
            ) { functionScope: Scope, args: List<Expression>, input: JsonNode, path: Path?, output: PathOutput, _: Version ->
                val ids = mutableListOf<JsonNode>()
                val filters = mutableListOf<JsonNode>()
                // Both argument expressions run against the current input, and every output is
                // collected. `f(.ids[]; "x")` therefore emits one result per id.
                args[0].apply(functionScope, input) { ids.add(it) }
                args[1].apply(functionScope, input) { filters.add(it) }
                // Requires at least one id, all ids numeric, and exactly one non-blank string
                // filter.
                if (ids.isEmpty() || !ids.all { it.isNumber } || filters.size != 1 || !filters[0].isString || filters[0].asString().isBlank()) {
                    throw JsonQueryException(
                        "$name(id; filter) takes an object id and a non-empty filter string"
                    )
                }
                ids.forEach { id ->
                    val filter = filters[0].asString()
                    // The id and filter together form the key, so the same id with a different
                    // filter is a separate entry and counts toward the cap.
                    val key = Pair(id.asLong(), filter)
                    output.emit(memoizedCall(memo, key, name) { invokeWithId(function, id, filter) }, path)
                }
            }
        }
        listFunctions.forEach { (name, function) ->
            val memo = memos.getOrPut(name) { HashMap() }
            scope.addFunction(
                name, 1
            ) { functionScope: Scope, args: List<Expression>, input: JsonNode, path: Path?, output: PathOutput, _: Version ->
                val collected = mutableListOf<JsonNode>()
                args[0].apply(functionScope, input) { collected.add(it) }
                // Requires the argument to produce exactly one output: a non-empty array whose
                // elements are numbers representable as long.
                if (collected.size != 1 || !collected[0].isArray || collected[0].isEmpty ||
                    !collected[0].all { it.isNumber && it.canConvertToLong() }) {
                    throw JsonQueryException("$name() takes a non-empty array of integral object ids, e.g. $name([.biggestObjects[0:3][].id])")
                }
                // The id list itself is the memo key, so order matters: [1,2] and [2,1] are cached
                // separately.
                val ids = (0 until collected[0].size()).map { collected[0][it].asLong() }
                output.emit(memoizedCall(memo, ids, name) { invokeList(function, ids) }, path)
            }
        }
        functions.forEach { (name, function) ->
            val memo = memos.getOrPut(name) { HashMap() }
            scope.addFunction(
                name, 1
            ) { functionScope: Scope, args: List<Expression>, input: JsonNode, path: Path?, output: PathOutput, _: Version ->
                val collected = mutableListOf<JsonNode>()
                args[0].apply(functionScope, input) { collected.add(it) }
                // Each output must be a number or a string. The message echoes the actual values
                // to show what the expression produced.
                if (collected.isEmpty() || !collected.all { it.isNumber || it.isString }) {
                    throw JsonQueryException(
                        "$name() requires an object id or a class name - bind an id from a previous result row first " +
                                "(.instances[0].id as \$id | $name(\$id)), arguments evaluated to: ${
                                    collected.joinToString(", ") { nodeText(it) }
                                }"
                    )
                }
                collected.forEach { arg ->
                    val key = if (arg.isNumber) arg.asLong() as Any else arg.asString()
                    output.emit(memoizedCall(memo, key, name) { invokeSingle(function, key) }, path)
                }
            }
        }
        return scope
    }
}
