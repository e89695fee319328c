// Stand-in for the profiler host's profiling agent (the host can't be had): the -javaagent that
// prepare_profiling's VM parameter loads. Its argument is the session directory. It opens a JMX
// connector on a free loopback port (127.0.0.1 only) and writes the startup marker "jvm_started"
// ("pid;startupTime;port;true", "0;0;0;false" when it failed) that the session polls; once the
// session was closed ("jvm_cancelled" in the directory) it stays inactive or stops the connector.
// When the program's own threads have ended, it tells the session (zendeno.agent.ended) and stops
// the connector once the session has disconnected, so the JVM ends as it would without the agent.
package com.zendeno.agent.standin;

import javax.management.Notification;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInAgent {
    static final String STARTED_MARKER_FILE = "jvm_started";
    static final String CANCELLED_MARKER_FILE = "jvm_cancelled";
    /** The system properties the frontend reads over the Attach API (AgentProcess). */
    static final String PROTOCOL_PROPERTY = "zendeno.agent.protocol";
    static final String CONNECTED_PROPERTY = "zendeno.agent.connected";
    static final String PROTOCOL_VERSION = "1";

    private StandInAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        start(args);
    }

    public static void agentmain(String args, Instrumentation instrumentation) {
        start(args);
    }

    private static void start(String args) {
        if (args == null || args.isEmpty()) {
            System.err.println("ZendeNo agent: no session directory given, the agent stays inactive");
            return;
        }
        File directory = new File(args);
        File started = new File(directory, STARTED_MARKER_FILE);
        File cancelled = new File(directory, CANCELLED_MARKER_FILE);
        if (!directory.isDirectory() || cancelled.exists()) {
            // the session is gone or was closed before this JVM started
            return;
        }
        try {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            if (System.getProperty("java.rmi.server.hostname") == null) {
                System.setProperty("java.rmi.server.hostname", loopback.getHostAddress());
            }
            RMIServerSocketFactory sockets = new LoopbackSockets(loopback);
            int port;
            try (ServerSocket probe = new ServerSocket(0, 1, loopback)) {
                port = probe.getLocalPort();
            }
            LocateRegistry.createRegistry(port, null, sockets);
            Map<String, Object> env = new HashMap<>();
            env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, sockets);
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + loopback.getHostAddress() + ":" + port + "/jmxrmi");
            JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(url, env, ManagementFactory.getPlatformMBeanServer());
            AtomicInteger connections = new AtomicInteger();
            server.addNotificationListener((Notification notification, Object handback) -> {
                String type = notification.getType();
                if (JMXConnectionNotification.OPENED.equals(type)) {
                    connections.incrementAndGet();
                } else if (JMXConnectionNotification.CLOSED.equals(type) || JMXConnectionNotification.FAILED.equals(type)) {
                    connections.decrementAndGet();
                }
                System.setProperty(CONNECTED_PROPERTY, String.valueOf(connections.get() > 0));
            }, null, null);
            server.start();
            System.setProperty(PROTOCOL_PROPERTY, PROTOCOL_VERSION);
            long pid = ProcessHandle.current().pid();
            long startupTime = ManagementFactory.getRuntimeMXBean().getStartTime();
            writeMarker(started, pid + ";" + startupTime + ";" + port + ";true");
            Thread watcher = new Thread(() -> watch(cancelled, server, connections), "zendeno-agent-watcher");
            watcher.setDaemon(true);
            watcher.start();
        } catch (Exception e) {
            System.err.println("ZendeNo agent: the agent could not start: " + e);
            try {
                writeMarker(started, "0;0;0;false");
            } catch (IOException ignored) {
                // nothing more to tell the session
            }
        }
    }

    /**
     * A closed session stops the connector, so nothing connects to this JVM any more. The end of the
     * program stops it once the session connected then has saved its data: the connector's RMI
     * threads would keep the JVM alive.
     */
    private static void watch(File cancelled, JMXConnectorServer server, AtomicInteger connections) {
        try {
            while (!cancelled.exists() && programRuns()) {
                Thread.sleep(200);
            }
            if (!cancelled.exists()) {
                // the session's connection reads it as the end of the recording, saves and disconnects
                System.setProperty("zendeno.agent.ended", "true");
                while (connections.get() > 0) {
                    Thread.sleep(200);
                }
            }
            server.stop();
        } catch (InterruptedException | IOException ignored) {
            // the JVM ends
        }
    }

    /** Whether a non-daemon thread other than RMI's reaper and the launcher's DestroyJavaVM runs. */
    private static boolean programRuns() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> !t.isDaemon() && !t.getName().equals("RMI Reaper") && !t.getName().equals("DestroyJavaVM"));
    }

    /** Written as a whole, so the session never reads half a marker. */
    private static void writeMarker(File marker, String content) throws IOException {
        File partial = new File(marker.getParentFile(), marker.getName() + ".part");
        Files.write(partial.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Files.move(partial.toPath(), marker.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Server sockets bound to the loopback address only. */
    private static final class LoopbackSockets implements RMIServerSocketFactory {
        private final InetAddress loopback;

        LoopbackSockets(InetAddress loopback) {
            this.loopback = loopback;
        }

        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port, 50, loopback);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof LoopbackSockets;
        }

        @Override
        public int hashCode() {
            return LoopbackSockets.class.hashCode();
        }
    }
}
