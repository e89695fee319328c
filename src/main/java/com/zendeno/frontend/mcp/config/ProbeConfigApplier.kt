/*
 * Turns a per-subsystem map of probe attributes into probe sessions stored in a ProbeConfig, and
 * reads them back as flat attribute maps. Script-probe keys and custom subsystems are only
 * validated through ProbeKind, while each built-in probe gets a fresh ProbeSession. Its plain
 * attributes go into a 'probe' XML element that readXml loads. Script attributes are held back
 * until after readXml, because whether they are active depends on the settings just loaded.
 * probeSummary walks the stored sessions again and serializes each one through writeXml.
 */
package com.zendeno.frontend.mcp.config

import com.zendeno.settings.ProbeConfig
import com.zendeno.settings.probe.ProbeSession
import com.zendeno.frontend.mcp.support.ScriptConfig
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.ToolException
import org.jdom2.Element

/**
 * Applies the probe settings of a 'probeConfig' argument to a [ProbeConfig] and summarizes
 * the configured probes.
 */
object ProbeConfigApplier {

    /**
     * Applies [probeConfig] - keyed by subsystem name or "script:&lt;name&gt;" for script probes -
     * to [config]. Plain attributes must be strings, numbers or booleans, script attributes must be
     * active with the resulting probe settings; [scriptProbes] defines the probes the
     * "script:&lt;name&gt;" keys may reference.
     *
     * @return true if any script was set.
     */
    fun applyProbeConfig(
        config: ProbeConfig, probeConfig: Map<String, Map<String, Any?>>,
        scriptProbes: List<ScriptConfig>? = null,
    ): Boolean {
        var scriptSet = false
        for ((key, attributesMap) in probeConfig) {
            if (key.startsWith("script:")) {
                val scriptName = key.removePrefix("script:")
                // When scriptProbes is omitted the safe call yields null, so every 'script:' key
                // fails unless a script probe with exactly that name was supplied.
                if (scriptProbes?.any { it.name == scriptName } != true) {
                    throw ToolException(
                        "unknown 'probeConfig' key '$key' - no script probe '$scriptName' is defined in 'scriptProbes'"
                    )
                }
                // Script-probe attributes are only checked, nothing is written to config for them,
                // and they never set the returned flag.
                ProbeKind.SCRIPT.validateAttributes(key, attributesMap)
                continue
            }

            // A key that is neither a script key nor a parsable subsystem name is rejected, and
            // the message lists the valid options, including the supplied script probes.
            val subsystem = Subsystem.parseName(key)
                ?: throw ToolException(
                    "unknown 'probeConfig' key '$key' - valid values are ${Subsystem.describeOptions(true, scriptProbes)}"
                )

            // Custom probes are only validated here, their attributes are not applied to the config.
            if (subsystem.isCustom) {
                ProbeKind.CUSTOM.validateAttributes(key, attributesMap)
                continue
            }

            val builtInProbe = subsystem.probe ?: throw ToolException("subsystem '$key' has no probe configuration")
            // A new ProbeSession is built for every built-in key and is stored under the probe
            // name at the end, replacing whatever session config held under that name.
            val probeSession = ProbeSession(builtInProbe.getName())
            val properties = probeSession.getProperties()
            val attributes = Element("probe")
            attributes.setAttribute("name", builtInProbe.getName())
            val scriptConfig = LinkedHashMap<String, Any?>()

            for ((attribute, value) in attributesMap) {
                // Only jdbc supports special recording (connection leak tracking).
                if (attribute == "recordSpecial" && builtInProbe.getSpecialRecordingType() == 0) {
                    throw ToolException(
                        "'$attribute' is not supported by subsystem '$key' - only jdbc has special recording (connection leak tracking)"
                    )
                }
                // Names are classified against the properties read before readXml. Script and
                // script-list names are deferred into scriptConfig, and only the remaining names
                // may carry plain values.
                val isScriptList = (properties.getScriptListNames() ?: emptyArray<String>()).contains(attribute)
                if (isScriptList || (properties.getScriptNames() ?: emptyArray<String>()).contains(attribute)) {
                    scriptConfig[attribute] = value
                } else if (value is String || value is Boolean || value is Number) {
                    // Plain values are stored as attribute strings for readXml to interpret, e.g.
                    // true becomes "true" and 5 becomes "5".
                    attributes.setAttribute(attribute, value.toString())
                } else {
                    throw ToolException("attribute '$attribute' of subsystem '$key' must be a string, number or boolean")
                }
            }
            // The plain attributes must be loaded first, so that the activity check below sees the
            // settings requested in this call rather than the session's initial ones.
            probeSession.readXml(attributes)
            val updatedProperties = probeSession.getProperties()

            for ((attribute, value) in scriptConfig) {
                // A script attribute whose prerequisites are not switched on by the loaded
                // settings fails the whole call, and the message points to the probe config
                // resource.
                if (!updatedProperties.isActive(attribute)) {
                    throw ToolException(
                        "'$attribute' of subsystem '$key' is not active with the current probe settings - " +
                                "check the ${ProbeConfigResource.uri} resource for the required settings"
                    )
                }
                if (attribute in (updatedProperties.getScriptListNames() ?: emptyArray<String>())) {
                    // List entries are converted with toString, so a number entry becomes its
                    // text. Each entry is appended as a new script to the enabled list, after any
                    // scripts the list already holds.
                    val scripts = value as? List<*> ?: throw ToolException(
                        "'$attribute' of subsystem '$key' must be an array of script code strings"
                    )
                    val scriptList = probeSession.getScriptList(attribute)
                    scriptList.setEnabled(true)
                    for (script in scripts) {
                        scriptList.getScripts().add(scriptList.createScript().apply { setCode(script.toString()) })
                    }
                } else {
                    val script = probeSession.getScript(attribute)
                    // Unlike list entries, a single script value must already be a String, and the
                    // script is enabled only after its code is set.
                    script.setCode(value as? String ?: throw ToolException(
                        "'$attribute' of subsystem '$key' must be a script code string"
                    ))
                    script.setEnabled(true)
                }
                // The flag becomes true once any deferred script attribute of any subsystem has
                // been applied.
                scriptSet = true
            }
            config.getProbeSessions()[probeSession.getName()] = probeSession
        }
        return scriptSet
    }

    /**
     * Summarizes the configured probes as attribute maps keyed by subsystem name.
     */
    fun probeSummary(config: ProbeConfig): Map<String, Map<String, String>> {
        return buildMap {
            for (item in config.getProbeSessions().values) {
                // Sessions are matched back to a subsystem by probe name, and sessions matching no
                // subsystem are skipped.
                val subsystem = Subsystem.ALL.firstOrNull { it.probe?.getName() == item.getName() } ?: continue
                val attributes = buildAttributes("probes") { element -> item.writeXml(element) }
                // A session whose serialized element yields no attributes is left out, and the
                // result is keyed by the subsystem title rather than the probe name.
                if (attributes.isNotEmpty()) put(subsystem.title, attributes)
            }
        }
    }
}
