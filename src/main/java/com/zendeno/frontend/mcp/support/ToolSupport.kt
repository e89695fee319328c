/*
 * Helpers for MCP tool handlers that read and check call arguments, build JSON-schema maps for
 * tool inputs, parse JSON datasets and write result objects through a Jackson JsonGenerator. Bad
 * input ends in a ToolException whose message names the offending key. Results are built with
 * toJsonString, which opens a root object, runs the caller's block of write helpers and closes it,
 * so those helpers expect an open object. Numbers pass through toRoundedDecimal before writing,
 * and null, blank or zero values are skipped rather than written. The functions at the end expose
 * the same extensions as plain functions and through McpJson.
 */
package com.zendeno.frontend.mcp.support

import com.zendeno.agent.comm.AgentCallContext
import com.zendeno.core.comm.RequestType
import com.zendeno.core.data.source.CommResponse
import com.zendeno.core.comm.provider.DataProvider
import com.zendeno.core.session.DumpSession
import com.zendeno.core.model.ThreadInfo
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import io.modelcontextprotocol.spec.McpSchema
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode
import java.io.StringWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import kotlin.math.abs

/**
 * Non-string arguments go through toString, so the number 5 yields "5". Absent or blank values
 * both become null.
 */
fun McpSchema.CallToolRequest.getStringArg(key: String): String? =
    arguments()[key]?.toString()?.takeIf { it.isNotBlank() }

fun loopbackAddress(ipv6: Boolean): String = if (ipv6) "::1" else "127.0.0.1"

fun McpSchema.CallToolRequest.requireStringArg(key: String): String =
    getStringArg(key) ?: throw ToolException("'$key' not provided")

fun McpSchema.CallToolRequest.getLongArg(key: String): Long? =
    getStringArg(key)?.toLongOrNull()

/**
 * toBoolean is true only for "true" in any letter case, so "yes", "1" or a missing key all give
 * false.
 */
fun McpSchema.CallToolRequest.getBooleanArg(key: String): Boolean =
    getStringArg(key)?.toBoolean() ?: false

/**
 * Accepts numbers and numeric strings. A Double 7.9 truncates to 7, "12" parses to 12, and the
 * string "7.9" gives null.
 */
fun Map<*, *>.getLongValue(key: String): Long? =
    (get(key) as? Number)?.toLong() ?: get(key)?.toString()?.toLongOrNull()

fun Map<*, *>.getIntValue(key: String): Int? =
    (get(key) as? Number)?.toInt() ?: get(key)?.toString()?.toIntOrNull()

fun Map<*, *>.getDoubleValue(key: String): Double? =
    (get(key) as? Number)?.toDouble() ?: get(key)?.toString()?.toDoubleOrNull()

/**
 * Separates an absent key, which returns null, from a present value that cannot be parsed, which
 * throws.
 */
fun Map<*, *>.requireLongValue(key: String): Long? {
    if (this[key] == null) return null
    return getLongValue(key) ?: throw ToolException("'$key' must be an integer")
}

fun Map<*, *>.requireIntValue(key: String): Int? {
    if (this[key] == null) return null
    return getIntValue(key) ?: throw ToolException("'$key' must be an integer")
}

/**
 * A missing key yields default without a range check. With default 20 and max 100, a missing key
 * gives 20, 0 throws "at least 1", and 150 throws "capped at 100" with the hint appended after a
 * comma.
 */
fun Map<*, *>.getIntInRange(key: String, default: Int, max: Int, hint: String? = null): Int {
    val value = requireIntValue(key) ?: return default
    if (value < 1) throw ToolException("'$key' must be at least 1")
    if (value > max) throw ToolException("'$key' capped at $max${hint?.let { ", $it" } ?: ""}")
    return value
}

fun Map<*, *>.getEnumValue(key: String, allowed: List<String>, default: String): String {
    // A blank value falls back to default, and default is then checked against allowed too, so a
    // default outside allowed throws whenever the key is missing.
    val value = get(key)?.toString()?.takeIf { it.isNotBlank() } ?: default
    if (value !in allowed) {
        throw ToolException("'$key' must be one of ${allowed.joinToString(", ")}")
    }
    return value
}

fun Map<*, *>.checkNoUnknownKeys(validKeys: Set<String>, tool: String, section: String? = null) {
    // Keys are compared as strings, and every unknown key is listed in one message, not only the
    // first.
    val unknown = keys.map { it.toString() } - validKeys
    if (unknown.isNotEmpty()) {
        val scope = section?.let { " for '$it'" } ?: ""
        throw ToolException("$tool: unknown keys ${unknown.joinToString(", ")} - valid keys$scope are ${validKeys.joinToString(", ")}")
    }
}

@Suppress("UNCHECKED_CAST")
fun <T : ThreadInfo> collectThreadInfos(session: DumpSession): List<T> {
    // The session must be loaded before model() is read. Nodes without thread info are dropped,
    // and the unchecked cast means a wrong T fails only when an element is used.
    session.ensureLoaded()
    return session.model().nodes().mapNotNull { it.threadInfo() } as List<T>
}

fun stringSchema(description: String): Map<String, String> =
    mapOf("type" to "string", "description" to description)

fun integerSchema(description: String): Map<String, String> =
    mapOf("type" to "integer", "description" to description)

fun booleanSchema(description: String): Map<String, String> =
    mapOf("type" to "boolean", "description" to description)

/**
 * additionalProperties false tells clients that no properties beyond those listed are accepted.
 * required defaults to an empty list.
 */
fun objectSchema(properties: Map<String, Any>, required: List<String> = listOf()): Map<String, Any> =
    mapOf(
        "type" to "object",
        "properties" to properties,
        "required" to required,
        "additionalProperties" to false,
    )

/**
 * Returns quietly on timeout, so callers must test the condition again themselves. The condition
 * runs at least once even for a zero timeout, and the wait can overrun the deadline by up to
 * intervalMs.
 */
fun pollUntil(timeoutMs: Long, intervalMs: Long = 100, condition: () -> Boolean) {
    val deadline = System.nanoTime() + timeoutMs * 1_000_000
    while (!condition() && System.nanoTime() <= deadline) {
        Thread.sleep(intervalMs)
    }
}

/**
 * Both a JSON null literal and a missing node count as an empty dataset.
 */
fun parseDataset(json: String): JsonNode =
    ZendeNoMcpServer.jsonMapper.readTree(json)
        .takeUnless { it.isNull || it.isMissingNode }
        ?: throw ToolException("empty dataset")

fun parseObjectDataset(json: String): ObjectNode =
    parseDataset(json) as? ObjectNode
        ?: throw ToolException("expected a JSON object dataset")

/**
 * Because T is reified, the cast is checked, and a response of another type throws
 * ClassCastException here.
 */
inline fun <reified T : CommResponse> DataProvider.invokeProbe(
    type: RequestType,
    context: AgentCallContext? = null,
): T = request(type, context) as T

// Values above 50 are written as whole numbers, smaller ones keep one or two decimals.
fun Number.toRoundedDecimal(): BigDecimal {
    // The threshold tests the truncated value: 51.6 is written as 51, but 50.7 truncates to 50,
    // stays in the decimal branch and keeps 50.7.
    val truncated = toLong()
    return if (abs(truncated) > 50) {
        BigDecimal.valueOf(truncated)
    } else {
        // Above 2 one decimal is kept, otherwise two: 3.456 gives 3.5, 1.234 gives 1.23, and 2.0
        // gives 2.00, which stripTrailingZeros turns into 2.
        BigDecimal.valueOf(toDouble()).setScale(if (abs(toDouble()) > 2.0) 1 else 2, RoundingMode.HALF_UP)
            .stripTrailingZeros()
    }
}

/**
 * Adding half the divisor rounds non-negative values to nearest: 1_500_000 divided by 1_000_000
 * gives (1_500_000 + 500_000) / 1_000_000 = 2. A zero divisor throws ArithmeticException.
 */
fun Long.roundedDivide(denom: Long): Long =
    (this + denom / 2) / denom

fun JsonGenerator.writeNumberField(key: String, value: Number?) {
    if (value == null) return
    writeName(key)
    when {
        // Infinite values have no BigDecimal form, so they are written as floats instead of going
        // through toRoundedDecimal.
        value is Double && value.isInfinite() -> writeNumber(value.toFloat())
        value is Float && value.isInfinite() -> writeNumber(value)
        else -> writeNumber(value.toRoundedDecimal())
    }
}

fun JsonGenerator.writeNonBlankString(key: String, value: String?) {
    if (value.isNullOrBlank()) return
    writeStringProperty(key, value)
}

fun JsonGenerator.writeNonZeroLong(key: String, value: Long?) {
    // Zero is left out just like null, so a missing property means null or zero.
    if (value == null || value == 0L) return
    writeNumberProperty(key, value)
}

fun JsonGenerator.writeNonZeroInt(key: String, value: Int?) {
    if (value == null || value == 0) return
    writeNumberProperty(key, value)
}

fun JsonGenerator.writeLongField(key: String, value: Long?) {
    if (value == null) return
    writeNumberProperty(key, value)
}

fun JsonGenerator.writeDecimalField(key: String, value: BigDecimal?) {
    if (value == null) return
    writeNumberProperty(key, value)
}

fun JsonGenerator.writeStringField(key: String, value: String?) {
    if (value == null) return
    writeStringProperty(key, value)
}

/**
 * Double and Float are rounded through writeNumberField, other Number types such as Short or
 * BigDecimal are truncated to a long, and any other object is written as its toString.
 */
fun JsonGenerator.writeValueField(key: String, value: Any?) {
    when (value) {
        null -> return
        is String -> writeStringProperty(key, value)
        is Boolean -> writeBooleanProperty(key, value)
        is Int -> writeNumberProperty(key, value)
        is Long -> writeNumberProperty(key, value)
        is Double, is Float -> writeNumberField(key, value as Number)
        is Number -> writeNumberProperty(key, value.toLong())
        else -> writeStringProperty(key, value.toString())
    }
}

fun JsonGenerator.writeStringArray(key: String, values: Collection<String>) {
    writeArrayPropertyStart(key)
    for (value in values) writeString(value)
    writeEndArray()
}

fun JsonGenerator.writeStringMap(key: String, map: Map<String, String>) {
    writeName(key)
    writeStartObject()
    for ((name, value) in map) writeStringProperty(name, value)
    writeEndObject()
}

/**
 * Builds a two-level object in which each inner map becomes an object of string properties.
 */
fun JsonGenerator.writeNestedMap(key: String, map: Map<String, Map<String, String>>) {
    writeName(key)
    writeStartObject()
    for ((name, attributes) in map) writeStringMap(name, attributes)
    writeEndObject()
}

fun JsonGenerator.writePercentField(part: Long?, total: Long?, key: String = "percent") {
    // A zero total is skipped because the float division would give infinity. For part 1 of total
    // 3, the value is 33.333…, which is written as 33.3.
    if (part == null || total == null || total == 0L) return
    writeNumberField(key, part * 100f / total)
}

// Picks the coarsest unit that still keeps the value reasonably precise.
fun JsonGenerator.writeDurationField(key: String, nanos: Long?) {
    if (nanos == null) return
    // The unit is encoded in the property name. 25_000_000_000 ns writes keySeconds 25, exactly 20
    // s falls to keyMillis 20000, and 15_000 ns writes keyMicros 15.
    when {
        nanos > 20_000_000_000 -> writeNumberProperty("${key}Seconds", nanos.roundedDivide(1_000_000_000))
        nanos > 10_000_000 -> writeNumberProperty("${key}Millis", nanos.roundedDivide(1_000_000))
        nanos > 10_000 -> writeNumberProperty("${key}Micros", nanos.roundedDivide(1_000))
        else -> writeNumberProperty("${key}Nanos", nanos)
    }
}

fun JsonGenerator.writeDeltaRow(
    total: Long,
    baseline: Long,
    invocationCount: Long?,
    hasBaseline: Boolean,
    totalSum: Long?,
    unit: CounterUnit,
) {
    // With a baseline, total is the change. A zero baseline marks an added row, and a change equal
    // to minus the baseline marks a removed row. Otherwise the change is given as a percentage of
    // the baseline, so a change of 50 on a baseline of 200 writes percentChange 25.
    if (hasBaseline) {
        writeNumberProperty(unit.changeKey, total)
        when {
            baseline == 0L -> writeStringProperty("changeType", "added")
            baseline == -total -> writeStringProperty("changeType", "removed")
            else -> {
                writeNumberProperty(unit.baselineKey, baseline)
                writePercentField(total, baseline, key = "percentChange")
            }
        }
        writeNonZeroLong("countChange", invocationCount)
    } else {
        // Without a baseline, total is an absolute value, and its share of totalSum is written
        // only when a sum is given.
        writeNumberProperty(unit.propertyBase, total)
        writeLongField("count", invocationCount)
        if (totalSum != null) writePercentField(total, totalSum)
    }
}

/**
 * Instant.toString gives ISO-8601 in UTC with a trailing Z.
 */
fun formatInstant(epochMilli: Long): String = Instant.ofEpochMilli(epochMilli).toString()

/**
 * The use block closes the generator, which flushes it before the writer is read. The block must
 * leave every object and array it opens balanced.
 */
fun toJsonString(block: JsonGenerator.() -> Unit): String {
    val writer = StringWriter()
    ZendeNoMcpServer.jsonMapper.createGenerator(writer).use {
        it.writeStartObject()
        block(it)
        it.writeEndObject()
    }
    return writer.toString()
}

fun String.toJsonNode(): JsonNode = parseDataset(this)

fun Double.roundToDecimal(): BigDecimal = toRoundedDecimal()

fun JsonGenerator.writeTimeSeconds(key: String, seconds: Double) = writeNumberField(key, seconds)

fun writeIfNotBlank(g: JsonGenerator, key: String, value: String?) = g.writeNonBlankString(key, value)

// The same helpers called with the receiver as first argument (@JvmName: the JVM signatures clash).
@JvmName("getStringArgOf") fun getStringArg(r: McpSchema.CallToolRequest, k: String) = r.getStringArg(k)
@JvmName("requireStringArgOf") fun requireStringArg(r: McpSchema.CallToolRequest, k: String) = r.requireStringArg(k)
@JvmName("getLongArgOf") fun getLongArg(r: McpSchema.CallToolRequest, k: String) = r.getLongArg(k)
@JvmName("getBooleanArgOf") fun getBooleanArg(r: McpSchema.CallToolRequest, k: String) = r.getBooleanArg(k)
@JvmName("getLongValueOf") fun getLongValue(m: Map<*, *>, k: String) = m.getLongValue(k)
@JvmName("getIntInRangeOf") fun getIntInRange(m: Map<*, *>, k: String, default: Int, max: Int, hint: String? = null) = m.getIntInRange(k, default, max, hint)
@JvmName("toRoundedDecimalOf") fun toRoundedDecimal(n: Number) = n.toRoundedDecimal()
@JvmName("roundedDivideOf") fun roundedDivide(a: Long, b: Long) = a.roundedDivide(b)
@JvmName("writeNumberFieldOf") fun writeNumberField(g: JsonGenerator, k: String, v: Number?) = g.writeNumberField(k, v)
@JvmName("writeNonBlankStringOf") fun writeNonBlankString(g: JsonGenerator, k: String, v: String?) = g.writeNonBlankString(k, v)
@JvmName("writeNonZeroIntOf") fun writeNonZeroInt(g: JsonGenerator, k: String, v: Int?) = g.writeNonZeroInt(k, v)
@JvmName("writeLongFieldOf") fun writeLongField(g: JsonGenerator, k: String, v: Long?) = g.writeLongField(k, v)
@JvmName("writeDecimalFieldOf") fun writeDecimalField(g: JsonGenerator, k: String, v: BigDecimal?) = g.writeDecimalField(k, v)
@JvmName("writeStringFieldOf") fun writeStringField(g: JsonGenerator, k: String, v: String?) = g.writeStringField(k, v)
@JvmName("writeValueFieldOf") fun writeValueField(g: JsonGenerator, k: String, v: Any?) = g.writeValueField(k, v)
@JvmName("writeStringArrayOf") fun writeStringArray(g: JsonGenerator, k: String, v: Collection<String>) = g.writeStringArray(k, v)
@JvmName("writeStringMapOf") fun writeStringMap(g: JsonGenerator, k: String, v: Map<String, String>) = g.writeStringMap(k, v)
@JvmName("writeNestedMapOf") fun writeNestedMap(g: JsonGenerator, k: String, v: Map<String, Map<String, String>>) = g.writeNestedMap(k, v)
@JvmName("writeDurationFieldOf") fun writeDurationField(g: JsonGenerator, k: String, nanos: Long?) = g.writeDurationField(k, nanos)
@JvmName("writeDeltaRowOf") fun writeDeltaRow(g: JsonGenerator, total: Long, baseline: Long, count: Long?, hasBaseline: Boolean, totalSum: Long?, unit: CounterUnit) =
    g.writeDeltaRow(total, baseline, count, hasBaseline, totalSum, unit)

/** The JSON helpers as called through an object. */
object McpJson {
    fun getLongValue(m: Map<*, *>, k: String) = m.getLongValue(k)
    fun parseDataset(json: String) = com.zendeno.frontend.mcp.support.parseDataset(json)
    // The block writes inside the root object that toJsonString opens and closes.
    fun build(block: (JsonGenerator) -> Unit) = toJsonString(block)
    fun writeNumberField(g: JsonGenerator, k: String, v: Number?) = g.writeNumberField(k, v)
}
