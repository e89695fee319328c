package com.zendeno.frontend.mcp.support

import com.zendeno.agent.probe.structures.ProbeStructure

/**
 * Turns human readable names into identifier-like slugs.
 */
object Slugs {
    const val DURATION = "duration"

    fun slugify(value: ProbeStructure): String {
        val text = value.name
        // Runs of non-alphanumeric characters collapse to one underscore, then edge underscores
        // go, so "CPU Views!" becomes "cpu_views".
        return text.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
    }
}
