// Stand-in for the profiler host's attachable JVM process (the host can't be had): a JVM found
// through the JDK Attach API, with the profiling agent state read from the JVM and heap dumps
// taken through its HotSpotDiagnosticMXBean.
package com.zendeno.attach;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.tools.attach.VirtualMachine;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Properties;

public abstract class AgentProcess {
    /** Protocol version of this frontend; a stand-in agent announces its own in {@link #PROTOCOL_PROPERTY}. */
    public static final String PROTOCOL_VERSION = "1";
    /** System properties a loaded stand-in profiling agent sets in its JVM. */
    public static final String PROTOCOL_PROPERTY = "zendeno.agent.protocol";
    public static final String OFFLINE_PROPERTY = "zendeno.agent.offline";
    public static final String CONNECTED_PROPERTY = "zendeno.agent.connected";

    private final int pid;
    private final String description;

    protected AgentProcess(int pid, String description) {
        this.pid = pid;
        this.description = description;
    }

    public int pid() {
        return pid;
    }

    public String description() {
        return description;
    }

    /** True when no agent or an agent with this protocol is loaded, false for another protocol, null when the JVM can't be attached. */
    public abstract Boolean isProtocolCompatible();

    /** True when the loaded agent runs in offline mode; null when unknown. */
    public abstract Boolean isOfflineMode();

    /** True when another frontend is connected to the loaded agent; null when unknown. */
    public abstract Boolean isConnected();

    /** Writes an HPROF heap dump of this JVM to path (as seen by the JVM); live: only reachable objects. */
    public abstract void dumpHeap(String path, boolean live) throws Exception;

    /** Answers the three agent flags from a JVM's system properties (null properties: not attachable). */
    protected static Boolean[] agentFlags(Properties props) {
        if (props == null) {
            return new Boolean[]{null, null, null};
        }
        String protocol = props.getProperty(PROTOCOL_PROPERTY);
        if (protocol == null) {
            return new Boolean[]{true, false, false};
        }
        return new Boolean[]{PROTOCOL_VERSION.equals(protocol),
                Boolean.parseBoolean(props.getProperty(OFFLINE_PROPERTY)),
                Boolean.parseBoolean(props.getProperty(CONNECTED_PROPERTY))};
    }

    @Override
    public String toString() {
        return pid + " " + description;
    }

    /** A JVM on this machine, reached through the JDK Attach API. */
    public static class Local extends AgentProcess {
        private Boolean[] flags;
        private String attachError;

        public Local(int pid, String description) {
            super(pid, description);
        }

        private boolean isSelf() {
            return pid() == ProcessHandle.current().pid();
        }

        private synchronized Boolean[] flags() {
            if (flags == null) {
                Properties props = null;
                if (isSelf()) {
                    props = System.getProperties();
                } else {
                    try {
                        VirtualMachine vm = VirtualMachine.attach(String.valueOf(pid()));
                        try {
                            props = vm.getSystemProperties();
                        } finally {
                            vm.detach();
                        }
                    } catch (Exception | Error e) {
                        attachError = String.valueOf(e.getMessage());
                    }
                }
                flags = agentFlags(props);
            }
            return flags;
        }

        /** Why the JVM could not be attached, or null if it could (or was not tried yet). */
        public synchronized String attachError() {
            return attachError;
        }

        @Override
        public Boolean isProtocolCompatible() {
            return flags()[0];
        }

        @Override
        public Boolean isOfflineMode() {
            return flags()[1];
        }

        @Override
        public Boolean isConnected() {
            return flags()[2];
        }

        @Override
        public void dumpHeap(String path, boolean live) throws Exception {
            if (isSelf()) {
                ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(path, live);
                return;
            }
            VirtualMachine vm = VirtualMachine.attach(String.valueOf(pid()));
            try {
                String address = vm.startLocalManagementAgent();
                try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(address))) {
                    MBeanServerConnection connection = connector.getMBeanServerConnection();
                    HotSpotDiagnosticMXBean diagnostic = ManagementFactory.newPlatformMXBeanProxy(connection,
                            "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);
                    diagnostic.dumpHeap(path, live);
                }
            } finally {
                try {
                    vm.detach();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
