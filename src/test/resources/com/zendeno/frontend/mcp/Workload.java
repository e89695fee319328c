/*
 * Runs for a given number of seconds and produces several kinds of activity at once for profiling.
 * The main thread alternates a CPU-bound loop with small allocations until a shared deadline. Five
 * worker threads each loop until that same deadline: sleeping, fighting over one lock, file I/O
 * and loopback socket traffic. After joining them, the program optionally writes a heap dump of
 * live objects. Static fields keep the prepared objects reachable for that dump, and the volatile
 * sink absorbs every computed value.
 */
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The program the tests profile: a known hot method, a sleeping thread, two threads contending
 * for one lock, allocations in one method, file I/O, a loopback socket exchange, and known objects
 * kept for a heap dump.
 * Usage: java Workload.java SECONDS [HEAP_DUMP_FILE]
 */
public class Workload {
    static final Object LOCK = new Object();
    /**
     * Filled with 1000 arrays of 1000 bytes, about 1 MB kept alive.
     */
    static final List<byte[]> KEPT_ARRAYS = new ArrayList<>();
    static final Map<String, Integer> KEPT_MAP = new HashMap<>();
    static final ThreadLocal<String> KEPT_THREAD_LOCAL = new ThreadLocal<>();
    /**
     * Filled by new String below, so the two fields are distinct objects with equal content.
     */
    static String duplicateA;
    static String duplicateB;
    static volatile long sink;

    public static void main(String[] args) throws Exception {
        // Deadline as a nanoTime value shared by all threads; for example, 5 seconds gives
        // 5_000_000_000 ns.
        long end = System.nanoTime() + Long.parseLong(args[0]) * 1_000_000_000L;
        for (int i = 0; i < 1000; i++) {
            KEPT_ARRAYS.add(new byte[1000]);
        }
        for (int i = 0; i < 10; i++) {
            KEPT_MAP.put("key" + i, i);
        }
        duplicateA = new String("duplicated value");
        duplicateB = new String("duplicated value");
        // Set on the main thread only.
        KEPT_THREAD_LOCAL.set("thread local value");

        Thread sleeper = new Thread(() -> sleepUntil(end), "sleeper");
        Thread contenderA = new Thread(() -> contend(end), "contender-a");
        Thread contenderB = new Thread(() -> contend(end), "contender-b");
        Thread io = new Thread(() -> fileIo(end), "file-io");
        Thread socket = new Thread(() -> socketIo(end), "socket-io");
        for (Thread t : new Thread[]{sleeper, contenderA, contenderB, io, socket}) {
            t.start();
        }
        while (System.nanoTime() < end) {
            sink += hotMethod(200_000);
            allocate();
        }
        for (Thread t : new Thread[]{sleeper, contenderA, contenderB, io, socket}) {
            // Joined before the dump, so no worker is still running when the heap is written.
            t.join();
        }
        if (args.length > 1) {
            // The true argument dumps only reachable objects, which is why the kept objects live
            // in static fields.
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(args[1], true);
        }
    }

    static long hotMethod(int n) {
        long sum = 0;
        for (int i = 0; i < n; i++) {
            // The cast to long comes before the multiply. With n = 200_000, i * i reaches about 4
            // × 10^10, which would overflow int.
            sum += (long) i * i % 7;
        }
        return sum;
    }

    static void allocate() {
        for (int i = 0; i < 100; i++) {
            // 100 arrays of 1024 bytes per call, 102,400 bytes in all. Reading length into sink
            // keeps each allocation in use.
            sink += new byte[1024].length;
        }
    }

    static void sleepUntil(long end) {
        while (System.nanoTime() < end) {
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                // An interrupt ends the thread early instead of continuing the loop.
                return;
            }
        }
    }

    static void contend(long end) {
        while (System.nanoTime() < end) {
            synchronized (LOCK) {
                // The lock is held for a run ten times longer than the main loop's, so the other
                // contender mostly waits on the monitor. Either thread may run one pass past the
                // deadline.
                sink += hotMethod(2_000_000);
            }
        }
    }

    static void fileIo(long end) {
        try {
            File file = File.createTempFile("workload", ".txt");
            file.deleteOnExit();
            while (System.nanoTime() < end) {
                // Writes 65,536 zero bytes and reads them back every 20 ms. Checked exceptions are
                // rethrown unchecked.
                Files.write(file.toPath(), new byte[64 * 1024]);
                sink += Files.readAllBytes(file.toPath()).length;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void socketIo(long end) {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port and the backlog is 1. The client connects before accept, and
        // the three resources close in reverse order.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
             Socket client = new Socket(loopback, server.getLocalPort());
             Socket peer = server.accept()) {
            byte[] buffer = new byte[4096];
            while (System.nanoTime() < end) {
                client.getOutputStream().write(buffer);
                // readNBytes blocks until all 4096 bytes written by the client have arrived on the
                // accepted side, or the stream ends.
                sink += peer.getInputStream().readNBytes(buffer, 0, buffer.length);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
