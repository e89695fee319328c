// Stand-in for the host's platform check (the host can't be had).
package com.zendeno.agent.util;

import java.util.Locale;

public final class Platform {
    private Platform() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }
}
