/*
 * Builds one node of a call-tree result and writes it as JSON. Each node holds its children and
 * its payloads. `mergePayloads` sums payloads by name and re-sorts them with `PayloadComparator`.
 * `writeTo` writes the node's own fields, then recurses into its children with the same options,
 * then writes its payloads. `findById` looks up a node in the subtree by its expansion id.
 */
package com.zendeno.frontend.mcp.hotspots

import com.zendeno.core.model.CallNode
import com.zendeno.frontend.mcp.support.CounterUnit
import com.zendeno.frontend.mcp.support.writeDeltaRow
import com.zendeno.frontend.mcp.support.writeNonZeroInt
import com.zendeno.frontend.mcp.support.writeStringField
import tools.jackson.core.JsonGenerator

/**
 * Compares with the arguments swapped, so a payload with 30 micros sorts before one with 10.
 */
private class PayloadComparator : Comparator<CallTreeNode.Payload> {

	/** Descending by [CallTreeNode.Payload.micros]. */
	override fun compare(first: CallTreeNode.Payload, second: CallTreeNode.Payload) =
		compareValues(second.micros, first.micros)
}

/**
 * A node of a call-tree result, written as a JSON object together with its children and payloads.
 */
class CallTreeNode(
	var name: String,
	val value: Long,
	val count: Long?,
	val baseMicros: Long,
	var expansionId: Long,
	val stitchedCount: Int,
	val mergedCount: Int,
	var belowCutoffCount: Int,
	var children: List<CallTreeNode>,
	var expandableChildren: Int,
	var payloadsBelowCutoff: Int,
	var payloads: List<Payload>,
	var sourceNode: CallNode?,
	var absoluteTotal: Long = 0,
) {
	var exceptionalRun: MergeMode? = null
	var type: SplitMode? = null
	/**
	 * When set, it replaces the fallback key under which `writeTo` writes `name`.
	 */
	var labelOverride: String? = null
	var splitId: String? = null

	/**
	 * Depth-first and pre-order: this node is checked before its children, and the first match
	 * found is returned.
	 */
	fun findById(target: Long): CallTreeNode? {
		if (expansionId == target) return this

		return children.firstNotNullOfOrNull { it.findById(target) }
	}

	/**
	 * Adds [incoming] to the payloads of this node. Payloads with the same name are summed up and
	 * the result is sorted by descending micros.
	 */
	fun mergePayloads(incoming: List<Payload>) {
		if (incoming.isEmpty()) return
		// With nothing held yet, the incoming list is adopted as is, so its order and any repeated
		// names stay unchanged.
		if (payloads.isEmpty()) {
			payloads = incoming

			return
		}

		val byName = HashMap<String, Payload>()

		// Payloads already held are summed by name as well, into copies, so each of a duplicate
		// name keeps its values.
		for (payload in payloads) byName.getOrPut(payload.name) { Payload(payload.name, 0, 0, 0) }.accumulate(payload)

		// Example: a held "a" with 10 micros and an incoming "a" with 5 micros become one "a" with
		// 15.
		for (entry in incoming) {
			val mine = byName.getOrPut(entry.name) { Payload(entry.name, 0, 0, 0) }

			mine.accumulate(entry)
		}

		payloads = byName.values.sortedWith(PayloadComparator())
	}

	/**
	 * The `callers` flag switches the property names between caller and child wording, and the
	 * same options are passed down to every descendant.
	 */
	fun writeTo(
		generator: JsonGenerator,
		includePercent: Boolean,
		callers: Boolean,
		totalMicros: Long,
		unit: CounterUnit,
		fallback: String = "method",
	) {
		generator.writeStartObject()
		generator.writeStringProperty(labelOverride ?: fallback, name)

		writeDeltaRow(generator, value, baseMicros, count, includePercent, totalMicros, unit)

		writeStringField(generator, "type", type?.lowerName())
		writeStringField(generator, "splitId", splitId)
		writeStringField(generator, "exceptionalRun", exceptionalRun?.lowerName())

		// The expansion id is written only when it is positive, so 0 and negative ids are left
		// out.
		if (expansionId > 0) generator.writeNumberProperty("expansionId", expansionId)

		writeNonZeroInt(generator, "treesStitchedInFromRecursions", stitchedCount)
		writeNonZeroInt(generator, "treesMergedFromRecursions", mergedCount)
		writeNonZeroInt(generator, if (callers) "callersBelowCutoff" else "childrenBelowCutoff", belowCutoffCount)

		if (children.isNotEmpty()) {
			generator.writeArrayPropertyStart(if (callers) "callers" else "children")

			for (child in children) child.writeTo(generator, includePercent, callers, totalMicros, unit, fallback)

			generator.writeEndArray()
		}

		writeNonZeroInt(generator, "expandableChildren", expandableChildren)
		writeNonZeroInt(generator, "payloadsBelowCutoff", payloadsBelowCutoff)

		if (payloads.isNotEmpty()) {
			generator.writeArrayPropertyStart("payloads")

			for (payload in payloads) payload.writeTo(generator, includePercent, totalMicros, unit)

			generator.writeEndArray()
		}

		generator.writeEndObject()
	}

	class Payload(val name: String, var micros: Long, var count: Long, var absoluteMicros: Long) {

		/**
		 * Adds the values of `other` into this payload in place; `other` itself is not changed.
		 */
		fun accumulate(other: Payload) {
			micros += other.micros
			count += other.count
			absoluteMicros += other.absoluteMicros
		}

		/** Writes this payload as a JSON object with its name and values. */
		fun writeTo(generator: JsonGenerator, includePercent: Boolean, totalMicros: Long, unit: CounterUnit) {
			generator.writeStartObject()
			generator.writeStringProperty("name", name)
			writeDeltaRow(generator, micros, absoluteMicros, count, includePercent, totalMicros, unit)
			generator.writeEndObject()
		}
	}
}
