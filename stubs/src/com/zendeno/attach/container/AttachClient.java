// Stand-in for the profiler host's container attach client (the host can't be had): drives the
// container engine's command line (ps, inspect, exec, cp), installs the attach helper
// (ContainerHelper) into the selected container and runs it there with the java of a JVM in the
// container to list, dump and attach that container's JVMs.
package com.zendeno.attach.container;

import com.ejt.shared.net.protocol.io.ProtocolWriter;
import com.zendeno.attach.AgentProcess;
import com.zendeno.attach.container.download.DownloadListener;
import com.zendeno.attach.container.download.TransferProgress;
import com.zendeno.attach.container.result.AttachResult;
import com.zendeno.attach.errors.AttachException;
import com.zendeno.download.DownloadSpec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class AttachClient {
    private static final String HELPER_DIR = "/tmp/.zendeno-attach";
    private static final String HELPER_MAIN = ContainerHelper.class.getName();

    private final ContainerBackend backend;
    private final Consumer<String> logger;
    private ContainerInfo container;
    private String helperPath;
    private ProtocolWriter protocolWriter;

    public AttachClient(ContainerBackend backend, Consumer<String> logger) {
        this.backend = backend;
        this.logger = logger;
    }

    public List<ContainerInfo> query(ContainerQuery query) throws AttachException {
        List<ContainerInfo> result = new ArrayList<>();
        if (query == ContainerQuery.CONTAINERS) {
            for (String line : lines(run(false, "ps", "--no-trunc", "--format", "{{.ID}}\t{{.Names}}"))) {
                String[] parts = line.split("\t", 2);
                if (parts.length == 2) {
                    result.add(new ContainerInfo(parts[0].trim(), parts[1].trim()));
                }
            }
        }
        return result;
    }

    /** Checks that the container runs and installs the attach helper in it. */
    public void selectContainer(ContainerInfo container, DownloadListener listener) throws AttachException {
        String running = run(false, "inspect", "--format", "{{.State.Running}}", container.id()).trim();
        if (!"true".equals(running)) {
            throw new AttachException("Container not running", "The container '" + container.name() + "' is not running.");
        }
        this.container = container;
        this.helperPath = installHelper(listener);
    }

    /** The JVMs in the selected container, by container PID; without includeUnattachable only those the helper could attach to. */
    public List<AgentProcess> findJvms(boolean includeUnattachable, BooleanSupplier verbose) throws AttachException {
        requireContainer();
        List<AgentProcess> result = new ArrayList<>();
        AttachException failure = null;
        for (String launcher : launchers()) {
            String output;
            try {
                output = run(verbose.getAsBoolean(), helperCommand(launcher, "list"));
            } catch (AttachException e) {
                // this java can't run the helper (e.g. a JRE without jdk.attach): try the next JVM's
                failure = e;
                continue;
            }
            for (String line : lines(output)) {
                String[] parts = line.split("\t", 5);
                if (parts.length < 5) {
                    continue;
                }
                Boolean compatible = flag(parts[1]);
                if (compatible == null && !includeUnattachable) {
                    continue;
                }
                result.add(new ContainerJvm(Integer.parseInt(parts[0]), parts[4], launcher,
                        compatible, flag(parts[2]), flag(parts[3])));
            }
            return result;
        }
        if (failure != null) {
            throw failure;
        }
        return result;
    }

    /** Attaches to a JVM of the selected container: starts its local management agent and answers its connector address. */
    public AttachResult attachJvm(AgentProcess jvm, String options) throws AttachException {
        ContainerJvm target = containerJvm(jvm);
        List<String> args = new ArrayList<>(List.of(helperCommand(target.launcher, "attach", String.valueOf(jvm.pid()))));
        if (options != null && !options.isEmpty()) {
            args.add(options);
        }
        String address = run(false, args.toArray(new String[0])).trim();
        protocolWriter = new ProtocolWriter(address);
        return new AttachResult(jvm.pid(), address, options);
    }

    /** Copies the config file into the container and attaches with "config=PATH" as options. */
    public AttachResult attachWithConfigFile(AgentProcess jvm, File configFile, boolean verbose, DownloadListener listener) throws AttachException {
        requireContainer();
        String target = HELPER_DIR + "/" + configFile.getName();
        run(verbose, "exec", container.id(), "mkdir", "-p", HELPER_DIR);
        listener.onProgress(TransferProgress.COPY, 0, configFile.length());
        run(verbose, "cp", configFile.getAbsolutePath(), container.id() + ":" + target);
        listener.onProgress(TransferProgress.COPY, configFile.length(), configFile.length());
        return attachJvm(jvm, "config=" + target);
    }

    /** The channel to the agent of the last attach. */
    public ProtocolWriter protocolWriter() {
        if (protocolWriter == null) {
            throw new IllegalStateException("No JVM has been attached");
        }
        return protocolWriter;
    }

    private void requireContainer() {
        if (container == null) {
            throw new IllegalStateException("No container selected");
        }
    }

    private ContainerJvm containerJvm(AgentProcess jvm) {
        requireContainer();
        if (!(jvm instanceof ContainerJvm) || ((ContainerJvm) jvm).client() != this) {
            throw new IllegalArgumentException("Not a JVM of container " + container + ": " + jvm);
        }
        return (ContainerJvm) jvm;
    }

    private static Boolean flag(String value) {
        return "null".equals(value) ? null : Boolean.valueOf(value);
    }

    /** The java executables of the container's JVMs (/proc/PID/exe), found with ps. */
    private List<String> launchers() throws AttachException {
        List<String> result = new ArrayList<>();
        for (String line : lines(run(false, "exec", container.id(), "ps", "-e", "-o", "pid=,comm="))) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length == 2 && parts[1].equals("java")) {
                result.add("/proc/" + parts[0] + "/exe");
            }
        }
        return result;
    }

    private String[] helperCommand(String launcher, String... helperArgs) {
        List<String> args = new ArrayList<>(List.of("exec", container.id(), launcher,
                "-XX:+PerfDisableSharedMem", "-XX:TieredStopAtLevel=1", "-cp", helperPath, HELPER_MAIN));
        args.addAll(Arrays.asList(helperArgs));
        return args.toArray(new String[0]);
    }

    /** Installs this stand-in's code (a jar or a classes directory) into the container, once per version. */
    private String installHelper(DownloadListener listener) throws AttachException {
        try {
            File source = new File(AttachClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            DownloadSpec spec = new DownloadSpec(source.toURI().toURL(), source.getName());
            String suggested = HELPER_DIR + "/" + Integer.toHexString((source.getAbsolutePath() + newest(source).toString()).hashCode())
                    + (source.isDirectory() ? "-classes" : "-" + source.getName());
            String target = listener.resolveDownloadPath(suggested, source, spec);
            if (exitCode("exec", container.id(), "test", "-e", target) == 0) {
                return target;
            }
            File upload = source;
            File staged = null;
            if (source.isFile()) {
                staged = File.createTempFile("zendeno-attach", ".jar");
                listener.createDownloader().download(spec.url(), staged,
                        (done, total) -> listener.onProgress(TransferProgress.DOWNLOAD, done, total));
                upload = staged;
            }
            try {
                run(false, "exec", container.id(), "mkdir", "-p", new File(target).getParent());
                listener.onProgress(TransferProgress.COPY, 0, 1);
                run(false, "cp", upload.getAbsolutePath(), container.id() + ":" + target);
                listener.onProgress(TransferProgress.COPY, 1, 1);
            } finally {
                if (staged != null) {
                    staged.delete();
                }
            }
            return target;
        } catch (AttachException e) {
            throw e;
        } catch (Exception e) {
            throw new AttachException("Attach helper not installed", "Cannot install the attach helper in container '"
                    + container.name() + "': " + e.getMessage());
        }
    }

    private static Long newest(File source) throws IOException {
        if (source.isFile()) {
            return source.lastModified();
        }
        try (Stream<Path> files = Files.walk(source.toPath())) {
            return files.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    private static List<String> lines(String text) {
        List<String> result = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (!line.isBlank()) {
                result.add(line);
            }
        }
        return result;
    }

    private int exitCode(String... args) throws AttachException {
        return execute(false, args)[0].equals("0") ? 0 : 1;
    }

    /** Runs the engine's client; fails with its error output as the detail message. */
    private String run(boolean verbose, String... args) throws AttachException {
        String[] result = execute(verbose, args);
        if (!result[0].equals("0")) {
            throw new AttachException("Container command failed", "'" + backend.command() + " " + args[0]
                    + "' failed with exit code " + result[0], result[2].trim().isEmpty() ? null : result[2].trim());
        }
        return result[1];
    }

    /** exit code, stdout, stderr; every output line goes to the logger. */
    private String[] execute(boolean verbose, String... args) throws AttachException {
        List<String> command = new ArrayList<>();
        command.add(backend.command());
        command.addAll(Arrays.asList(args));
        if (verbose) {
            logger.accept("running " + String.join(" ", command));
        }
        Process process;
        try {
            process = new ProcessBuilder(command).start();
        } catch (IOException e) {
            throw new AttachException("Container engine not available", "Cannot run '" + backend.command() + "': " + e.getMessage());
        }
        try {
            process.getOutputStream().close();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            Thread errReader = new Thread(() -> drain(process.getErrorStream(), err));
            errReader.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            drain(process.getInputStream(), out);
            errReader.join();
            int rc = process.waitFor();
            String stdout = out.toString(StandardCharsets.UTF_8);
            String stderr = err.toString(StandardCharsets.UTF_8);
            for (String line : lines(stdout + "\n" + stderr)) {
                logger.accept(line);
            }
            return new String[]{String.valueOf(rc), stdout, stderr};
        } catch (IOException | InterruptedException e) {
            process.destroyForcibly();
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new AttachException("Container command failed", "'" + backend.command() + " " + args[0] + "' failed: " + e.getMessage());
        }
    }

    private static void drain(InputStream in, ByteArrayOutputStream out) {
        try {
            in.transferTo(out);
        } catch (IOException ignored) {
        }
    }

    /** A JVM inside the selected container; PIDs are the container's. */
    final class ContainerJvm extends AgentProcess {
        private final String launcher;
        private final Boolean compatible;
        private final Boolean offline;
        private final Boolean connected;

        ContainerJvm(int pid, String description, String launcher, Boolean compatible, Boolean offline, Boolean connected) {
            super(pid, description);
            this.launcher = launcher;
            this.compatible = compatible;
            this.offline = offline;
            this.connected = connected;
        }

        AttachClient client() {
            return AttachClient.this;
        }

        @Override
        public Boolean isProtocolCompatible() {
            return compatible;
        }

        @Override
        public Boolean isOfflineMode() {
            return offline;
        }

        @Override
        public Boolean isConnected() {
            return connected;
        }

        /** Dumps inside the container, copies the dump out to path and removes it there. */
        @Override
        public void dumpHeap(String path, boolean live) throws Exception {
            String inContainer = HELPER_DIR + "/heap-" + pid() + "-" + System.nanoTime() + ".hprof";
            try {
                run(false, "exec", container.id(), "mkdir", "-p", HELPER_DIR);
                run(false, helperCommand(launcher, "dump", String.valueOf(pid()), inContainer, String.valueOf(live)));
                run(false, "cp", container.id() + ":" + inContainer, path);
            } finally {
                execute(false, "exec", container.id(), "rm", "-f", inContainer);
            }
        }
    }
}
