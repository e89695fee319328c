// Stand-in for the profiler host's in-container attach helper (the host can't be had): run inside
// a container by AttachClient (docker exec, with a JVM's own java), it lists, dumps and attaches
// the container's JVMs through the JDK Attach API and answers on stdout.
package com.zendeno.attach.container;

import com.sun.tools.attach.VirtualMachine;
import com.zendeno.attach.AgentProcess;
import com.zendeno.attach.AttachOptions;
import com.zendeno.cli.JvmLister;

public final class ContainerHelper {
    private ContainerHelper() {
    }

    /** list | dump PID PATH LIVE | attach PID [OPTIONS] */
    public static void main(String[] args) throws Exception {
        try {
            switch (args.length > 0 ? args[0] : "") {
                case "list":
                    long self = ProcessHandle.current().pid();
                    for (AgentProcess jvm : JvmLister.list(AttachOptions.Mode.DEFAULT)) {
                        if (jvm.pid() == self) {
                            continue;
                        }
                        System.out.println(jvm.pid() + "\t" + jvm.isProtocolCompatible() + "\t" + jvm.isOfflineMode()
                                + "\t" + jvm.isConnected() + "\t" + jvm.description().replaceAll("[\\t\\r\\n]", " "));
                    }
                    break;
                case "dump":
                    new AgentProcess.Local(Integer.parseInt(args[1]), "").dumpHeap(args[2], Boolean.parseBoolean(args[3]));
                    break;
                case "attach":
                    VirtualMachine vm = VirtualMachine.attach(args[1]);
                    try {
                        System.out.println(vm.startLocalManagementAgent());
                    } finally {
                        vm.detach();
                    }
                    break;
                default:
                    System.err.println("usage: list | dump PID PATH LIVE | attach PID [OPTIONS]");
                    System.exit(2);
            }
        } catch (Exception e) {
            System.err.println(e.getClass().getSimpleName() + ": " + e.getMessage());
            System.exit(1);
        }
    }
}
