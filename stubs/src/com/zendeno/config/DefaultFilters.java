// Stand-in for the host's recording configuration (the host can't be had): the packages filtered out when no
// package filter is given: the JDK's own packages.
package com.zendeno.config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class DefaultFilters {
    private DefaultFilters() {
    }

    /** The root packages of the modules of the running JDK (java, jdk, sun, com.sun, ...). */
    public static List<String> getPackages() {
        Set<String> roots = new LinkedHashSet<>();
        for (Module module : ModuleLayer.boot().modules()) {
            for (String pkg : module.getPackages()) {
                // Two segments for the shared com./org. roots (com.sun, org.w3c), else one (java, jdk).
                String[] parts = pkg.split("\\.");
                boolean shared = parts.length > 1 && (parts[0].equals("com") || parts[0].equals("org"));
                roots.add(shared ? parts[0] + "." + parts[1] : parts[0]);
            }
        }
        return new ArrayList<>(roots);
    }
}
