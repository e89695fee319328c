// Stand-in for the profiler host's probe name helpers (the host can't be had): short names of
// probe classes and matching a user-given name against a probe.
package com.zendeno.agent;

import java.util.Locale;

public final class ProbeUtils {
    private ProbeUtils() {
    }

    /** The short name of an agent probe, for example jdbc or http_server. */
    public static String shortName(AgentProbe probe) {
        return probe.getShortName();
    }

    /**
     * The short name of a probe class name: the package and a trailing "Probe" are dropped and the
     * camel case words are joined by '_' in lower case (builtin.KafkaConsumerProbe gives
     * kafka_consumer). Null for a blank result.
     */
    public static String simpleName(String className) {
        if (className == null) {
            return null;
        }
        String simple = className.substring(className.lastIndexOf('.') + 1);
        if (simple.endsWith("Probe") && simple.length() > "Probe".length()) {
            simple = simple.substring(0, simple.length() - "Probe".length());
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < simple.length(); i++) {
            char c = simple.charAt(i);
            if (Character.isUpperCase(c) && i > 0 && !Character.isUpperCase(simple.charAt(i - 1))) {
                result.append('_');
            }
            result.append(Character.toLowerCase(c));
        }
        return result.length() == 0 ? null : result.toString();
    }

    /**
     * Whether a name names the probe: its short name (any case, '-' or ' ' for '_'), its class
     * name or its simple class name.
     */
    public static boolean matchesProbeName(AgentProbe probe, String name) {
        if (name == null) {
            return false;
        }
        String trimmed = name.trim();
        String normalized = trimmed.toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        if (normalized.equals(probe.getShortName())) {
            return true;
        }
        String className = probe.getClassName();
        return trimmed.equals(className) || trimmed.equals(className.substring(className.lastIndexOf('.') + 1));
    }
}
