// Stand-in for the host's probe registry (the host can't be had): the element name of each probe
// in the configuration schema and the script properties a probe offers. Probe names are matched
// without regard to case (jdbc, JDBC).
package com.zendeno.agent.config;

import com.zendeno.agent.probe.ProbeSettings;

import java.util.Locale;

public final class ProbeRegistry {
    private ProbeRegistry() {
    }

    /** The schema element of a probe: its short name in camel case (http_server gives httpServer). */
    public static String getConfigElementName(String probeName) {
        String[] parts = probeName.toLowerCase(Locale.ROOT).split("_");
        StringBuilder name = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            if (!parts[i].isEmpty()) {
                name.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
            }
        }
        return name.toString();
    }

    public static ProbeSettings getProbeSettings(String probeName) {
        ProbeSettings settings = new ProbeSettings();
        if (probeName.equalsIgnoreCase("http_server")) {
            settings.add("requestResolvers", new ProbeSettings.ScriptProperty(true, String.class,
                    "URL resolver scripts: return the name the call tree is split by for the request, null means no splitting for that request",
                    "splitType", "script").parameter("javax.servlet.http.HttpServletRequest", "servletRequest"));
        }
        return settings;
    }
}
