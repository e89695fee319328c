// Stand-in for the host's per-probe session settings (the host can't be had): the attributes set
// for one probe (read from and written to a <probe> element) and its scripts.
package com.zendeno.settings.probe;

import com.zendeno.agent.config.ProbeRegistry;
import com.zendeno.agent.probe.ProbeSettings;
import org.jdom2.Attribute;
import org.jdom2.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProbeSession {
    /** One script: its code and whether it is used. */
    public static class Script {
        private String code = "";
        private boolean enabled;

        public void setCode(String code) { this.code = code; }
        public String getCode() { return code; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public boolean isEnabled() { return enabled; }
    }

    /** A list of scripts, evaluated in order until one returns a non-null value. */
    public static class ScriptList {
        private boolean enabled;
        private final List<Script> scripts = new ArrayList<>();

        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public boolean isEnabled() { return enabled; }
        public List<Script> getScripts() { return scripts; }

        public Script createScript() {
            Script script = new Script();
            script.setEnabled(true);
            return script;
        }
    }

    /** The script properties of the probe as seen with the current attributes. */
    public class Properties {
        public String[] getScriptListNames() { return settings.getScriptListProperties(); }
        public String[] getScriptNames() { return settings.getScriptProperties(); }
        public boolean isActive(String property) { return settings.isActive(property, attributes); }
    }

    private final String name;
    private final ProbeSettings settings;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Map<String, ScriptList> scriptLists = new LinkedHashMap<>();
    private final Map<String, Script> scripts = new LinkedHashMap<>();

    public ProbeSession(String name) {
        this.name = name;
        this.settings = ProbeRegistry.getProbeSettings(name);
    }

    public String getName() { return name; }

    public Properties getProperties() { return new Properties(); }

    /** The attributes set on this probe, without the name. */
    public Map<String, String> getAttributes() { return Collections.unmodifiableMap(attributes); }

    /** Takes every attribute of [element] except its name. */
    public void readXml(Element element) {
        for (Attribute attribute : element.getAttributes()) {
            if (!attribute.getName().equals("name")) {
                attributes.put(attribute.getName(), attribute.getValue());
            }
        }
    }

    /** Adds a <probe> child with the attributes set on this probe to [parent]. */
    public void writeXml(Element parent) {
        Element probe = new Element("probe");
        attributes.forEach(probe::setAttribute);
        parent.addContent(probe);
    }

    /** Whether single events of the probe are recorded (the events attribute). */
    public boolean isEnabled() { return Boolean.parseBoolean(attributes.get("events")); }

    /** Same flag as isEnabled(). */
    public boolean isPayloadsEnabled() { return isEnabled(); }

    /** Per-recording flags of the probe; none are configured through the attributes, so null. */
    public boolean[] getProbeFlags() { return null; }

    /** Same flags as getProbeFlags(). */
    public boolean[] getRecordings() { return getProbeFlags(); }

    public ScriptList getScriptList(String property) { return scriptLists.computeIfAbsent(property, p -> new ScriptList()); }

    public Script getScript(String property) { return scripts.computeIfAbsent(property, p -> new Script()); }

    public Map<String, ScriptList> getScriptLists() { return scriptLists; }

    public Map<String, Script> getScripts() { return scripts; }

    public ProbeSettings getSettings() { return settings; }
}
