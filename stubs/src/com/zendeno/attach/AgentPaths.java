// Stand-in for the profiler host's agent paths (the host can't be had). The install directory
// holds what the stand-ins need (bin/, config/, lib/); it is set with the system property
// zendeno.installDir and defaults to install/ beside the running jar.
package com.zendeno.attach;

import com.zendeno.attach.errors.AttachException;
import com.zendeno.common.BuildInfo;

import java.io.File;

public final class AgentPaths {
    private AgentPaths() {
    }

    public static File getInstallDir() {
        String configured = System.getProperty("zendeno.installDir");
        return configured != null ? new File(configured) : new File(BuildInfo.current().location().getParentFile(), "install");
    }

    public static File nativeDir(boolean create) {
        File dir = new File(getInstallDir(), "bin");
        if (create) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The jar of the stand-in profiling agent that prepare_profiling passes with -javaagent. */
    public static File getAgentJar() {
        return new File(new File(getInstallDir(), "lib"), "zendeno-agent.jar");
    }

    public static File getScriptCompileDir() {
        return new File(System.getProperty("java.io.tmpdir"), "zendeno/scripts");
    }

    /** Fails when the agent installation (the agent jar in the install directory) is missing. */
    public static void verify() throws AttachException {
        File agentJar = getAgentJar();
        if (!agentJar.isFile()) {
            throw new AttachException("The profiling agent installation was not found.",
                    "The agent " + agentJar.getAbsolutePath() + " does not exist, set the install directory with -Dzendeno.installDir=<dir>.");
        }
    }
}
