/*
 * Models a profiling subsystem chosen by name: CPU, several tool-level entries marked unsupported,
 * one entry per built-in probe definition, or a custom or script probe named by class or script
 * name. parseName, findByName and resolveScript turn names into instances, using the 'custom:' and
 * 'script:' prefixes to select the user-defined forms, and return null for unknown or invalid
 * names instead of throwing. getProbe maps a resolved instance to its probe for an agent or core
 * source. filterByProbes uses that mapping to keep the subsystems whose probe display name is in a
 * given set.
 */
package com.zendeno.frontend.mcp.support

import com.zendeno.agent.AgentProbe
import com.zendeno.agent.Probe
import com.zendeno.agent.ProbeUtils
import com.zendeno.agent.probe.ProbeInfo
import com.zendeno.core.comm.ProbeSource
import com.zendeno.core.probes.kinds.ProbeKind
import com.zendeno.probes.ProbeDef

data class Subsystem private constructor(
    val probe: ProbeDef?,
    private val kind: ProbeKind?,
    val title: String,
    val isSupported: Boolean = true,
    val customName: String? = null,
    val scriptName: String? = null,
    val scriptClassName: String? = null,
) {
    val isCustom: Boolean get() = customName != null
    val isScript: Boolean get() = scriptName != null
    /**
     * A built-in entry needs a probe definition that is not unavailable, so the unsupported
     * tool-level constants, which have no probe, are never available.
     */
    val isAvailable: Boolean get() = this == CPU || customName != null || scriptName != null || (probe != null && !probe.isUnavailable())
    /**
     * Returns the best display label: probe displayName, custom class name, or script class name.
     */
    val label: String? get() = probe?.displayName ?: customName ?: scriptClassName
    /**
     * Falls back to title, e.g. CPU shows "cpu" and a script entry without a class name shows
     * "script:<name>".
     */
    val displayName: String get() = label ?: title

    override fun toString(): String {
        return title
    }

    @Throws(ToolException::class)
    fun checkSupported() {
        if (!isSupported) {
            throw ToolException("subsystem $title not supported for this tool")
        }
    }

    fun getProbe(source: ProbeSource): Probe? {
        // Custom and script checks come first, so those entries never reach the built-in branches
        // and give null for any non-agent source. Built-in entries return their probe definition
        // for the agent and their matched ProbeKind, possibly null, for the core.
        return when {
            customName != null -> if (source == ProbeSource.AGENT) CustomProbe(customName) else null
            scriptName != null -> if (source == ProbeSource.AGENT) scriptClassName?.let { CustomProbe(it) } else null
            source == ProbeSource.AGENT -> probe
            source == ProbeSource.CORE -> kind
            else -> null
        }
    }

    companion object {
        const val CUSTOM_PREFIX = "custom:"
        const val SCRIPT_PREFIX = "script:"

        val CPU = Subsystem(null, null, "cpu")
        val TELEMETRY = Subsystem(null, null, "telemetry", isSupported = false)
        val MONITORS = Subsystem(null, null, "monitors", isSupported = false)
        val MBEANS = Subsystem(null, null, "mbeans", isSupported = false)
        val THREADS = Subsystem(null, null, "threads", isSupported = false)
        val THREAD_DUMPS = Subsystem(null, null, "thread_dumps", isSupported = false)
        val HEAP_DUMP = Subsystem(null, null, "heap_dump", isSupported = false)
        val HEAP_OBJECT_COUNT = Subsystem(null, null, "heap_object_count", isSupported = false)
        /**
         * Each probe definition gets the first ProbeKind with the same agent probe, or null if
         * none exists, and the agent probe's short name as its title.
         */
        val ALL =
            listOf(CPU) + ProbeDef.getAll().map { probeDef ->
                Subsystem(probeDef, ProbeKind.getAll().firstOrNull { it.agentProbe == probeDef.agentProbe }, describeAgentProbe(probeDef.agentProbe))
            }
        /**
         * parseList drops names that match nothing, so this list holds only the entries that
         * resolve.
         */
        val DEFAULTS: List<Subsystem> =
            parseList("cpu,jdbc,jpa,mongo_db,cassandra,http_server,http_client,ws,jndi,jms,kafka_consumer,rmi,grpc,ai,process,gc")

        fun customSubsystem(className: String): Subsystem {
            return Subsystem(null, null, "$CUSTOM_PREFIX$className", isSupported = true, customName = className)
        }

        fun scriptSubsystem(scriptName: String, className: String? = null): Subsystem {
            return Subsystem(null, null, "$SCRIPT_PREFIX$scriptName", isSupported = true, scriptName = scriptName, scriptClassName = className)
        }

        fun fromProbeInfo(info: ProbeInfo): Subsystem {
            // A blank name falls back to the class name, which then serves as both script name and
            // class name.
            val name = info.getName().ifBlank { null } ?: info.getClassName()
            return scriptSubsystem(name, info.getClassName())
        }

        fun describeOptions(includeCustom: Boolean = false, scriptProbes: List<ScriptConfig>? = null): String {
            // With includeCustom, entries without a probe definition are left out, which in ALL
            // removes only CPU.
            val probes = if (includeCustom) ALL.filter { it.probe != null } else ALL
            val base = probes.joinToString(", ") { it.title }
            // Script options are added only for a non-empty list, e.g. a script named x adds ",
            // 'script:x'".
            val scripts = scriptProbes.orEmpty().takeIf { it.isNotEmpty() }
                ?.let { ", " + it.joinToString(", ") { s -> "'${SCRIPT_PREFIX}${s.name}'" } }
                .orEmpty()
            return "$base or '${CUSTOM_PREFIX}<fully qualified probe class name>' for custom probes$scripts"
        }

        fun findByName(s: String, available: Collection<Subsystem>): Subsystem? {
            // An exact title in the given collection wins; otherwise the name is parsed against
            // ALL, so the result need not be in available.
            return available.firstOrNull { it.title == s } ?: parseName(s)
        }

        fun resolveScript(input: String, scriptProbes: List<ScriptConfig>?): Subsystem? {
            val trimmed = input.trim()
            // A prefixed name resolves only to a configured script with exactly that name; an
            // unknown script gives null, since parseName has no script handling.
            if (trimmed.startsWith(SCRIPT_PREFIX)) {
                val name = trimmed.substring(SCRIPT_PREFIX.length)
                val match = scriptProbes?.firstOrNull { it.name == name }
                return match?.let { scriptSubsystem(it.name, it.className) }
            }
            return parseName(trimmed)
        }

        private fun isValidClassName(name: String): Boolean {
            // After the reserved namespaces and package-less names are rejected, each
            // dot-separated part must be an identifier, so "com.acme.Probe" passes and
            // "com..Probe" or "com.1x" fails.
            if (name.startsWith("builtin.") || name.startsWith("script.") || !name.contains('.')) return false
            return name.split('.').all { part ->
                part.isNotEmpty() &&
                    (part[0].isLetter() || part[0] == '_' || part[0] == '$') &&
                    part.all { it.isLetterOrDigit() || it == '_' || it == '$' }
            }
        }

        /**
         * parseName trims each item.
         */
        fun parseList(s: String): List<Subsystem> = s.split(",").mapNotNull { parseName(it) }

        fun isCustomProbe(kind: ProbeSource, title: String): Boolean =
            kind == ProbeSource.AGENT && !title.startsWith("builtin.") && !title.startsWith("script.")

        fun isScriptProbe(kind: ProbeSource, title: String): Boolean =
            kind == ProbeSource.AGENT && title.startsWith("script.")

        fun parseName(raw: String): Subsystem? {
            val name = raw.trim()
            return when {
                // Returns null unless the part after the prefix is a valid class name.
                name.startsWith(CUSTOM_PREFIX) -> {
                    val className = name.substring(CUSTOM_PREFIX.length)
                    if (isValidClassName(className)) customSubsystem(className) else null
                }
                else -> ALL.firstOrNull { it.matchesName(name) }
            }
        }

        fun filterByProbes(available: Collection<Subsystem>, source: ProbeSource, probeNames: Set<String>): List<Subsystem> {
            if (probeNames.isEmpty()) return emptyList()
            return available.filter { s ->
                val probe = s.getProbe(source)
                // For the agent source a custom entry such as 'custom:com.a.B' matches the name
                // "com.a.B".
                s.isSupported && s != CPU && probe != null && probeNames.contains(probe.displayName)
            }
        }

        private fun describeAgentProbe(agentProbe: AgentProbe): String = ProbeUtils.shortName(agentProbe)
    }

    private fun matchesName(name: String): Boolean {
        if (title == name) return true
        // Entries without a probe definition, such as CPU, match only by exact title.
        val agentProbe = probe?.agentProbe ?: return false
        return ProbeUtils.matchesProbeName(agentProbe, name)
    }

    /**
     * Serves as the agent-side probe for custom and script entries, with the class name as its
     * display name.
     */
    private class CustomProbe(private val className: String) : Probe {
        // all custom and script probes share this id
        override fun getId(): Int = -41
        override fun getDisplayName(): String = className
    }

}
