// Stand-in for the profiler host's JVM listing (the host can't be had): the JVMs of this machine as
// the JDK Attach API lists them, ordered by PID.
package com.zendeno.cli;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;
import com.zendeno.attach.AgentProcess;
import com.zendeno.attach.AttachOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class JvmLister {
    /** Main class of the container attach helper, whose JVMs are no targets. */
    private static final String HELPER_MAIN = "com.zendeno.attach.container.ContainerHelper";

    private JvmLister() {
    }

    public static List<AgentProcess> list(AttachOptions.Mode mode) {
        List<AgentProcess> result = new ArrayList<>();
        for (VirtualMachineDescriptor descriptor : VirtualMachine.list()) {
            int pid;
            try {
                pid = Integer.parseInt(descriptor.id());
            } catch (NumberFormatException e) {
                continue;
            }
            String description = descriptor.displayName();
            if (description == null || description.isBlank()) {
                description = ProcessHandle.of(pid).flatMap(p -> p.info().commandLine()).orElse("");
            }
            if (description.startsWith(HELPER_MAIN)) {
                continue;
            }
            result.add(new AgentProcess.Local(pid, description));
        }
        result.sort(Comparator.comparingInt(AgentProcess::pid));
        return result;
    }
}
