// Stand-in for the profiler host's recorded monitor data (the host can't be had), read from a
// snapshot: the JFR monitor events (jdk.JavaMonitorEnter = blocked, with the previous owner as the
// owning thread; jdk.JavaMonitorWait = waiting; jdk.ThreadPark = parked) and the monitor dump a .jps
// saved under "monitorDump":
// {time (epoch ms), capped?, events: [{type: blocked|waiting|parked, objectId, monitorClass?,
//  thread: {id, name}, owner?: {id, name}, start (epoch ms), durationMicros? (absent while it lasts),
//  stack: [frame], ownerStack?: [frame]}]}, a frame being "pkg.Class.method(File.java:12)" (a
// "module@version/" or "loader//" prefix, as StackTraceElement.toString() writes it, is dropped; the
// "/0x..." of a hidden class name stays).
// Monitors are numbered per snapshot (1, 2, ...) by object address or id; 0 is no monitor object.
package com.zendeno.core.data;

import com.zendeno.core.comm.data.MonitorUsageCurrent;
import com.zendeno.core.comm.data.MonitorUsageHistory;
import com.zendeno.core.data.classes.ClassRegistry;
import com.zendeno.core.data.store.EventStore;
import com.zendeno.core.model.ProfilingSession;
import com.zendeno.core.model.StackFrameRecord;
import com.zendeno.core.model.ThreadInfo;
import com.zendeno.core.model.session.SnapshotClassRegistry;
import com.zendeno.core.monitor.MonitorEvent;
import com.zendeno.core.records.MonitorEventType;
import com.zendeno.core.records.Recording;
import com.zendeno.core.session.DumpSession;
import com.zendeno.core.tree.FrameType;
import jdk.jfr.consumer.RecordedClass;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedStackTrace;
import jdk.jfr.consumer.RecordedThread;
import tools.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfilingData extends ProfilingSession {
    private static final Map<DumpSession, ProfilingData> CACHE = new WeakHashMap<>();
    private static final Pattern FRAME = Pattern.compile("^(?:at )?(.+)\\.([^.(]+)\\(([^)]*)\\)$");

    private final Recording recording = new Recording();
    private final EventStore store = new EventStore();
    private final Map<Long, ThreadInfo> threads = new HashMap<>();
    private final Map<Long, Integer> monitorIds = new HashMap<>();
    private MonitorUsageCurrent current;

    private ProfilingData(DumpSession session) {
        super(session);
    }

    public static ProfilingData of(DumpSession session) {
        synchronized (CACHE) {
            return CACHE.computeIfAbsent(session, s -> {
                ProfilingData data = new ProfilingData(s);
                data.read();
                return data;
            });
        }
    }

    private void read() {
        for (RecordedEvent e : session.jfrEvents()) {
            String type = e.getEventType().getName();
            switch (type) {
                case "jdk.JavaMonitorEnter":
                    addJfrEvent(e, MonitorEventType.BLOCKED, e.getClass("monitorClass"), e.getThread("previousOwner"));
                    break;
                case "jdk.JavaMonitorWait":
                    addJfrEvent(e, MonitorEventType.WAITING, e.getClass("monitorClass"), null);
                    break;
                case "jdk.ThreadPark":
                    addJfrEvent(e, MonitorEventType.PARKED, e.getClass("parkedClass"), null);
                    break;
                default:
            }
        }
        store.sort();
        JsonNode jps = session.jps();
        JsonNode dump = jps != null ? jps.get("monitorDump") : null;
        if (dump != null && dump.isObject()) {
            List<MonitorEvent> events = new ArrayList<>();
            for (JsonNode e : dump.path("events")) {
                events.add(readDumpEvent(e));
            }
            current = new MonitorUsageCurrent(events, dump.path("time").asLong() * 1000, dump.path("capped").asBoolean(false));
        }
    }

    private void addJfrEvent(RecordedEvent e, MonitorEventType type, RecordedClass monitorClass, RecordedThread owner) {
        RecordedThread thread = e.getThread();
        long threadId = threadId(thread);
        long ownerId = threadId(owner);
        long address = e.hasField("address") ? e.getLong("address") : 0;
        long classId = monitorClass != null ? registry().internClass(monitorClass.getName(), FrameType.JVM).getId() : 0;
        int stackId = recording.stackId(frames(e.getStackTrace()));
        store.add(new MonitorEvent(type, monitorId(address), address, classId, threadId, ownerId,
                micros(e.getStartTime()), e.getDuration().toNanos() / 1000, stackId, 0));
    }

    private MonitorEvent readDumpEvent(JsonNode e) {
        MonitorEventType type = MonitorEventType.valueOf(e.path("type").asString("blocked").toUpperCase());
        long objectId = e.path("objectId").asLong(0);
        String className = e.hasNonNull("monitorClass") ? e.get("monitorClass").asString() : null;
        long classId = className != null ? registry().internClass(className, FrameType.JVM).getId() : 0;
        long threadId = thread(e.path("thread"));
        long ownerId = e.has("owner") ? thread(e.get("owner")) : 0;
        long duration = e.has("durationMicros") ? e.get("durationMicros").asLong() : Integer.MAX_VALUE;
        return new MonitorEvent(type, monitorId(objectId), objectId, classId, threadId, ownerId, e.path("start").asLong() * 1000,
                duration, recording.stackId(frames(e.path("stack"))), recording.stackId(frames(e.path("ownerStack"))));
    }

    private long thread(JsonNode t) {
        long id = t.path("id").asLong();
        if (t.hasNonNull("name")) {
            threads.putIfAbsent(id, new ThreadInfo(id, t.get("name").asString(), null, t.path("virtual").asBoolean(false)));
        }
        return id;
    }

    private long threadId(RecordedThread thread) {
        if (thread == null) {
            return 0;
        }
        long id = thread.getJavaThreadId();
        threads.putIfAbsent(id, new ThreadInfo(id, thread.getJavaName() != null ? thread.getJavaName() : thread.getOSName(), null, thread.isVirtual()));
        return id;
    }

    private int monitorId(long objectId) {
        return objectId == 0 ? 0 : monitorIds.computeIfAbsent(objectId, k -> monitorIds.size() + 1);
    }

    private static long micros(Instant instant) {
        return instant.getEpochSecond() * 1_000_000L + instant.getNano() / 1000;
    }

    private SnapshotClassRegistry registry() {
        return session.getClassRegistry();
    }

    private List<StackFrameRecord> frames(RecordedStackTrace stackTrace) {
        List<StackFrameRecord> frames = new ArrayList<>();
        if (stackTrace != null) {
            for (RecordedFrame f : stackTrace.getFrames()) {
                if (f.isJavaFrame()) {
                    long id = registry().internMethod(f.getMethod().getType().getName(), f.getMethod().getName(), f.getMethod().getDescriptor(), FrameType.JVM);
                    frames.add(new StackFrameRecord(id, f.getLineNumber()));
                }
            }
        }
        return frames;
    }

    private List<StackFrameRecord> frames(JsonNode stack) {
        List<StackFrameRecord> frames = new ArrayList<>();
        for (JsonNode frame : stack) {
            Matcher m = FRAME.matcher(frame.asString().trim().replaceFirst("^[^(]*/(?!0x)", ""));
            if (!m.matches()) {
                continue;
            }
            String location = m.group(3);
            int colon = location.lastIndexOf(':');
            int line = -1;
            if (colon >= 0) {
                try {
                    line = Integer.parseInt(location.substring(colon + 1));
                } catch (NumberFormatException ignored) {
                    line = -1;
                }
            }
            frames.add(new StackFrameRecord(registry().internMethod(m.group(1), m.group(2), "", FrameType.JVM), line));
        }
        return frames;
    }

    public EventStore eventStore() {
        return store;
    }

    /** The saved monitor dump, null when the snapshot holds none. */
    public MonitorUsageCurrent current() {
        return current;
    }

    public MonitorUsageHistory history() {
        return new MonitorUsageHistory(store.events());
    }

    @Override
    public Recording getRecording() {
        return recording;
    }

    @Override
    public ClassRegistry getClassRegistry() {
        return registry();
    }

    /** The thread, from the snapshot's thread model or the monitor events. */
    @Override
    public ThreadInfo getThreadDesc(long threadId) {
        ThreadInfo info = threads.get(threadId);
        return info != null ? info : session.getThreads().getThreadDesc(threadId);
    }
}
