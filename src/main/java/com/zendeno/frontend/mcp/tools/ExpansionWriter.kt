package com.zendeno.frontend.mcp.tools

import com.zendeno.frontend.mcp.support.ProbeEventDataType
import kotlin.math.abs
import tools.jackson.core.JsonGenerator

/** Writes [propertyName] with the expansionId for [id], or nothing when [id] is 0 or not in the snapshot range. */
fun writeOptionalNumber(generator: JsonGenerator, dataset: ProbeDataset, id: Int, propertyName: String = "expansionId") {
    // Zero is skipped before the range lookup. A negative id that passes the lookup is registered
    // under its absolute value.
    if (id != 0 && dataset.snapshotRange.findEntry(id) != null) {
        generator.writeNumberProperty(
            propertyName, dataset.context.register(ProbeEventDataType(dataset.subsystem), abs(id))
        )
    }
}

/** [writeOptionalNumber] called on the generator. */
@JvmName("writeOptionalNumberOn")
fun JsonGenerator.writeOptionalNumber(dataset: ProbeDataset, id: Int, propertyName: String = "expansionId") =
    writeOptionalNumber(this, dataset, id, propertyName)

/** [writeOptionalNumber] called through an object. */
object ExpansionWriter {
    fun writeOptionalNumber(generator: JsonGenerator, dataset: ProbeDataset, id: Int, propertyName: String = "expansionId") =
        com.zendeno.frontend.mcp.tools.writeOptionalNumber(generator, dataset, id, propertyName)
}
