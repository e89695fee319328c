/*
 * Answers an MBean query in one of three layers, chosen by which of `snapshot` and `name` the
 * arguments hold. execute checks the arguments, picks a QueryMode and passes runQuery to
 * session.runTool, which supplies the data provider. runQuery loads the recorded snapshot list and
 * hands it to one writer. Each writer renders a JSON string through the shared mapper. The
 * attribute writer walks values recursively by their open type and cuts depth, item counts and
 * string lengths at the file-level limits, so responses stay bounded.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.agent.mbean.CompositeValue
import com.zendeno.agent.mbean.OpenTypes
import com.zendeno.core.data.mbean.snapshot.MBeanSnapshot
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.snapshotUnavailableMessage
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.VmTimeConverter
import com.zendeno.frontend.mcp.support.writeNonBlankString
import com.zendeno.frontend.mcp.support.writeNumberField
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.JsonNode
import java.io.StringWriter
import java.math.BigDecimal
import java.math.BigInteger
import java.time.Instant
import java.util.Date
import javax.management.Descriptor
import javax.management.MBeanInfo
import javax.management.ObjectName
import javax.management.openmbean.ArrayType
import javax.management.openmbean.CompositeData
import javax.management.openmbean.CompositeType
import javax.management.openmbean.OpenType
import javax.management.openmbean.TabularData
import javax.management.openmbean.TabularType

// Truncation limits, keep tool responses size-bounded

/** nesting depth for composite, tabular and array values, deeper contents are elided */
private const val maxDepth = 6

/** per composite or array, items beyond this count are only reported as a count */
private const val maxItems = 100

/**
 * Strings longer than this keep their first 500 chars plus a note of how many were cut; see
 * truncate.
 */
private const val maxStringLength = 500

/** MBean names listed per domain */
private const val maxListSize = 500

/**
 * Inspects the MBean snapshots of the active session. Three layers in one call: without
 * arguments the catalog of snapshots is returned, with `snapshot` all MBean names of a snapshot,
 * with additionally `name` the attributes of a single MBean with their JMX type.
 */
object MBeanTool {

    /**
     * Argument errors surface as a ToolException before any snapshot data is touched; otherwise
     * the result is whatever session.runTool yields for the chosen mode.
     */
    fun execute(args: Map<*, *>, session: Session): JsonNode {
        val snapshot = parseSnapshotIndex(args)
        val name = args["name"]?.toString()
        // A name alone cannot be resolved, because names are looked up inside one snapshot.
        if (name != null && snapshot == null) {
            throw ToolException("'name' requires 'snapshot', see the catalog of mbean.snapshots")
        }
        // name wins over snapshot: {snapshot=2, name="java.lang:type=Memory"} gives DATA,
        // {snapshot=2} gives NAMES and {} gives CATALOG.
        val mode = when {
            name != null -> QueryMode.DATA
            snapshot != null -> QueryMode.NAMES
            else -> QueryMode.CATALOG
        }
        // Absent arguments appear in the cache key as the text "null", so a NAMES query on
        // snapshot 2 uses the key "2|null".
        return session.runTool(
            snapshotUnavailableMessage("mbean"),
            Subsystem.MBEANS,
            mode,
            viewId = 0,
            cacheKey = "$snapshot|$name",
        ) { provider -> runQuery(mode, snapshot, name, provider) }
    }

    /**
     * Accepts a JSON number or a string of digits, so 3 and "3" both give 3; a number such as 3.7
     * is cut to 3 by toInt, while the string "3.0" is rejected.
     */
    private fun parseSnapshotIndex(args: Map<*, *>): Int? {
        val raw = args["snapshot"] ?: return null
        val index = (raw as? Number)?.toInt()
            ?: raw.toString().toIntOrNull()
            ?: throw ToolException("'snapshot' must be an integer index from the mbean.snapshots catalog")
        // Only the lower bound is checked here; an index past the end is rejected by findSnapshot
        // once the list is loaded.
        if (index < 0) throw ToolException("'snapshot' must not be negative")
        return index
    }

    /**
     * An out-of-range index becomes a ToolException that reports the catalog size, for example
     * index 5 against 3 snapshots.
     */
    private fun findSnapshot(list: List<MBeanSnapshot>, index: Int): MBeanSnapshot =
        list.getOrNull(index)
            ?: throw ToolException("no MBean snapshot with index $index, the mbean.snapshots catalog has ${list.size}")

    /**
     * Entries are written in list order, so each written index is the position that
     * parseSnapshotIndex later expects.
     */
    private fun writeCatalog(list: List<MBeanSnapshot>, vmTime: VmTimeConverter): String {
        val buf = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(buf).use { g ->
            g.writeStartObject()
            g.writeArrayPropertyStart("snapshots")
            list.forEachIndexed { index, snapshot ->
                g.writeStartObject()
                g.writeNumberProperty("index", index)
                g.writeNonBlankString("label", snapshot.label())
                // The raw snapshot time is converted to seconds relative to the VM start that
                // runQuery passes in.
                g.writeNumberField("timeSeconds", vmTime.toSeconds(snapshot.time()))
                g.writeNumberProperty("mbeanCount", snapshot.data().registry().objectNames().size)
                g.writeEndObject()
            }
            g.writeEndArray()
            g.writeEndObject()
        }
        return buf.toString()
    }

    private fun writeNames(snapshot: MBeanSnapshot, index: Int): String {
        // Sorting first makes domains and their members come out alphabetically, since groupBy
        // keeps the order in which keys are first seen.
        val names = snapshot.data().registry().objectNames().sorted()
        val buf = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(buf).use { g ->
            g.writeStartObject()
            g.writeNumberProperty("snapshot", index)
            g.writeNonBlankString("label", snapshot.label())
            g.writeNumberProperty("mbeanCount", names.size)
            // The flag is set when any single domain exceeds maxListSize; this check groups the
            // names a second time, by the same key as the loop below.
            if (names.groupBy { it.substringBefore(':') }.values.any { it.size > maxListSize }) g.writeBooleanProperty("truncated", true)
            g.writeArrayPropertyStart("domains")
            // The domain is the text before the first colon, so "java.lang:type=Memory" falls
            // under "java.lang"; a name without a colon forms a domain of its own.
            names.groupBy { it.substringBefore(':') }.forEach { (domain, members) ->
                g.writeStartObject()
                g.writeStringProperty("name", domain)
                g.writeArrayPropertyStart("mbeans")
                members.take(maxListSize).forEach { g.writeString(it) }
                // A domain with 520 names lists 500 of them, then "... 20 more items".
                if (members.size > maxListSize) g.writeString("... ${members.size - maxListSize} more items")
                g.writeEndArray()
                g.writeEndObject()
            }
            g.writeEndArray()
            g.writeEndObject()
        }
        return buf.toString()
    }

    private fun writeData(snapshot: MBeanSnapshot, index: Int, name: String): String {
        val mbean = snapshot.data().mbean(name)
        val info = mbean.info()
        // An empty class name in the info is treated as the MBean being absent from this snapshot.
        if (info.className.isEmpty()) {
            throw ToolException("no MBean '$name' in snapshot $index - query mbean.snapshots with snapshot $index for the list of names")
        }
        val buf = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(buf).use { g ->
            g.writeStartObject()
            g.writeNumberProperty("snapshot", index)
            g.writeNonBlankString("label", snapshot.label())
            g.writeStringProperty("name", name)
            g.writeAttributes(info, mbean.attributeValues())
            g.writeEndObject()
        }
        return buf.toString()
    }

    /**
     * Values are matched to attributes by position, so the values list must follow the order of
     * info.attributes; a missing entry is written as null.
     */
    private fun JsonGenerator.writeAttributes(info: MBeanInfo, values: List<Any?>) {
        writeArrayPropertyStart("attributes")
        info.attributes.forEachIndexed { index, attribute ->
            writeStartObject()
            writeStringProperty("name", attribute.name)
            writeStringProperty("type", attribute.type)
            // Unreadable attributes keep their name and type but get no value property.
            if (attribute.isReadable) {
                writeName("value")
                writeValue(values.getOrNull(index), openTypeOf(attribute.descriptor), 0)
            }
            writeEndObject()
        }
        writeEndArray()
    }

    /** rebuilds the open type from the descriptor, null if that fails */
    private fun openTypeOf(descriptor: Descriptor): OpenType<*>? = try {
        OpenTypes.fromDescriptor(descriptor)
    } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
        null
    }

    /** writes one attribute value guided by its open type, contents beyond [maxDepth] are omitted */
    private fun JsonGenerator.writeValue(value: Any?, type: OpenType<*>?, depth: Int) {
        // Depth is 0 at the attribute and grows by one per composite or array level; a non-null
        // value at depth 6 becomes "...". null passes this check and is still written as null.
        if (value != null && depth >= maxDepth) {
            writeString("...")
            return
        }
        // TabularData rows are written as an untyped array. A plain Array takes its shape from the
        // open type rebuilt from the descriptor, so the same array can come out as an object, a
        // list of typed rows or a list.
        when (value) {
            null -> writeNull()
            is String -> writeString(value.truncate())
            is Boolean -> writeBoolean(value)
            is Byte -> writeNumber(value.toInt())
            is Short -> writeNumber(value.toInt())
            is Int -> writeNumber(value)
            is Long -> writeNumber(value)
            is Float -> writeDouble(value.toDouble())
            is Double -> writeDouble(value)
            is BigInteger -> writeNumber(value)
            is BigDecimal -> writeNumber(value)
            is Char -> writeString(value.toString())
            is Date -> writeString(Instant.ofEpochMilli(value.time).toString())
            is ObjectName -> writeString(value.canonicalName)
            is CompositeValue -> writeComposite(value.values(), value.compositeType(), depth)
            is CompositeData -> writeComposite(value.values().toTypedArray(), value.compositeType, depth)
            is TabularData -> writeArray(value.values().toTypedArray(), null, depth)
            is Array<*> -> when (type) {
                is CompositeType -> writeComposite(value, type, depth)
                is TabularType -> writeArray(value, type.rowType, depth)
                is ArrayType<*> -> writeArray(value, type.elementOpenType, depth)
                else -> writeArray(value, null, depth)
            }
            // anything else is written as its truncated string form
            else -> writeString(value.toString().truncate())
        }
    }

    /** NaN and Infinity are no valid JSON numbers, they go out as string. */
    private fun JsonGenerator.writeDouble(d: Double) {
        if (d.isFinite()) writeNumber(d) else writeString(d.toString())
    }

    private fun JsonGenerator.writeComposite(values: Array<*>, type: CompositeType, depth: Int) {
        // Keys and values are paired by position, so the values must be in the order of keySet.
        val keys = type.keySet().toList()
        if (keys.size != values.size) {
            // key count does not match the values - write them as a plain array
            writeArray(values, null, depth)
            return
        }
        writeStartObject()
        // Each child is written at depth + 1, guided by its own item type from the composite type.
        keys.take(maxItems).forEachIndexed { index, key ->
            writeName(key)
            writeValue(values[index], type.getType(key), depth + 1)
        }
        // A composite with 130 keys writes 100 properties plus "truncatedItems": 30.
        if (keys.size > maxItems) writeNumberProperty("truncatedItems", keys.size - maxItems)
        writeEndObject()
    }

    private fun JsonGenerator.writeArray(values: Array<*>, type: OpenType<*>?, depth: Int) {
        writeStartArray()
        values.take(maxItems).forEach { writeValue(it, type, depth + 1) }
        // An array of 250 elements writes 100 values, then the string "... 150 more items".
        if (values.size > maxItems) writeString("... ${values.size - maxItems} more items")
        writeEndArray()
    }

    /**
     * A 620-char string becomes its first 500 chars followed by "... (120 more chars)".
     */
    private fun String.truncate(): String = if (length > maxStringLength) {
        "${take(maxStringLength)}... (${length - maxStringLength} more chars)"
    } else this

    private fun runQuery(
        mode: QueryMode,
        snapshot: Int?,
        name: String?,
        provider: SessionDataProvider,
    ): String {
        // The list is loaded inside the runTool callback, so every mode reads the snapshot list
        // from the provider that runTool hands in.
        val list = provider.context.recordedData().mbeanSnapshots()
        return when (mode) {
            // The session start in milliseconds is scaled by 1000 before it reaches the converter;
            // QueryContext builds its converter the same way.
            QueryMode.CATALOG -> writeCatalog(list, VmTimeConverter(provider.context.startTimeMillis() * 1000))
            // The non-null assertions hold because execute picks NAMES only when snapshot is set,
            // and DATA only when both snapshot and name are set.
            QueryMode.NAMES -> writeNames(findSnapshot(list, snapshot!!), snapshot)
            QueryMode.DATA -> writeData(findSnapshot(list, snapshot!!), snapshot, name!!)
        }
    }
}
