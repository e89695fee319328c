// Stand-in for the profiler host's build information (the host can't be had): the version from
// the jar manifest and the location the classes run from.
package com.zendeno.common;

import java.io.File;
import java.net.URISyntaxException;

public final class BuildInfo {
    public static final String VERSION = versionFromManifest();

    private static final BuildInfo current = new BuildInfo();

    private BuildInfo() {
    }

    public static BuildInfo current() {
        return current;
    }

    /** The jar file or classes directory that this build runs from. */
    public File location() {
        try {
            return new File(BuildInfo.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String versionFromManifest() {
        String version = BuildInfo.class.getPackage().getImplementationVersion();
        return version != null ? version : "dev";
    }
}
