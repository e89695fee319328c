package com.zendeno.frontend.mcp.config

import com.zendeno.frontend.mcp.support.Subsystem

/**
 * The custom and event probes named in recordingConfig.advanced.probeConfig.
 */
object ProbeClassNames {
    /** The VM property that makes the profiled JVM discover injected probe classes. */
    const val CUSTOM_PROBES_PROPERTY = "zendeno.customProbes"

    /** The class names of the custom probes configured with "injected": true. */
    fun injectedProbeNames(config: RecordingConfig?): List<String> =
        config?.advanced?.probeConfig.orEmpty()
            .filter { (key, attributes) -> key.startsWith(Subsystem.CUSTOM_PREFIX) && attributes["injected"] == true }
            .map { (key, _) -> key.removePrefix(Subsystem.CUSTOM_PREFIX) }

    /** The probe discovery VM parameter for [names]. */
    fun toSystemProperty(names: List<String>): String = "-D$CUSTOM_PROBES_PROPERTY=${names.joinToString(",")}"

    /** The labels of the probes configured with "events": true. */
    fun eventProbeNames(config: RecordingConfig?): Set<String> {
        val advanced = config?.advanced ?: return emptySet()
        return advanced.probeConfig.orEmpty()
            .filter { (_, attributes) -> attributes["events"].toString() == "true" }
            .mapNotNull { (key, _) -> Subsystem.resolveScript(key, advanced.scriptProbes)?.label }
            .toSet()
    }
}
