// Stand-in for the host's probe settings description (the host can't be had): the script and
// script list properties of one probe, with the script's parameters, return type and purpose.
package com.zendeno.agent.probe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProbeSettings {
    /** One script property: parameters (type, name), return type, description and the setting that activates it. */
    public static final class ScriptProperty {
        final boolean list;
        final List<String> parameterTypes = new ArrayList<>();
        final List<String> parameterNames = new ArrayList<>();
        final Class<?> returnType;
        final String description;
        final String activeAttribute;
        final String activeValue;

        public ScriptProperty(boolean list, Class<?> returnType, String description, String activeAttribute, String activeValue) {
            this.list = list;
            this.returnType = returnType;
            this.description = description;
            this.activeAttribute = activeAttribute;
            this.activeValue = activeValue;
        }

        public ScriptProperty parameter(String type, String name) {
            parameterTypes.add(type);
            parameterNames.add(name);
            return this;
        }
    }

    private final Map<String, ScriptProperty> properties = new LinkedHashMap<>();

    public ProbeSettings add(String name, ScriptProperty property) {
        properties.put(name, property);
        return this;
    }

    private String[] names(boolean list) {
        return properties.entrySet().stream().filter(e -> e.getValue().list == list).map(Map.Entry::getKey).toArray(String[]::new);
    }

    /** The script list properties, null when the probe has none. */
    public String[] getScriptListProperties() {
        String[] names = names(true);
        return names.length == 0 ? null : names;
    }

    /** The single script properties, null when the probe has none. */
    public String[] getScriptProperties() {
        String[] names = names(false);
        return names.length == 0 ? null : names;
    }

    public List<String> parameterTypes(String property) {
        return properties.get(property).parameterTypes;
    }

    public List<String> parameterNames(String property) {
        return properties.get(property).parameterNames;
    }

    public Class<?> returnType(String property) {
        return properties.get(property).returnType;
    }

    public String description(String property) {
        return properties.get(property).description;
    }

    /** Whether [property] is used with the given probe attributes (its activating attribute has the activating value). */
    public boolean isActive(String property, Map<String, String> attributes) {
        ScriptProperty p = properties.get(property);
        return p != null && (p.activeAttribute == null || p.activeValue.equals(attributes.get(p.activeAttribute)));
    }
}
