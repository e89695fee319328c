// Stand-in for the profiler host's thread dump data of a snapshot (the host can't be had): the
// thread dumps of its JFR recording (jdk.ThreadDump events, whose text is parsed) and those a .jps
// saved under "threadDumps", with the threads they name.
package com.zendeno.core.b;

import com.zendeno.core.i.DumpHeader;
import com.zendeno.core.i.b.ThreadEntry;
import com.zendeno.core.model.SnapshotModel;
import com.zendeno.core.model.ThreadInfo;
import com.zendeno.core.session.DumpSession;
import jdk.jfr.consumer.RecordedEvent;
import tools.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThreadDumpContext extends SnapshotModel {
    private static final Map<DumpSession, ThreadDumpContext> CACHE = new WeakHashMap<>();
    private static final Pattern HEADER = Pattern.compile("^\"(.*)\"(?: #(\\d+))?.*$");
    private static final Pattern STATE = Pattern.compile("^\\s*java\\.lang\\.Thread\\.State: (\\w+).*$");

    private final List<DumpHeader> dumps = new ArrayList<>();
    private final Map<Long, ThreadInfo> threads = new HashMap<>();

    public ThreadDumpContext(DumpSession session) {
        super(session);
    }

    public static ThreadDumpContext of(DumpSession session) {
        synchronized (CACHE) {
            return CACHE.computeIfAbsent(session, s -> {
                ThreadDumpContext context = new ThreadDumpContext(s);
                context.read();
                return context;
            });
        }
    }

    private void read() {
        for (RecordedEvent e : session.jfrEvents()) {
            if (e.getEventType().getName().equals("jdk.ThreadDump")) {
                dumps.add(parse(micros(e.getStartTime()), null, e.getString("result")));
            }
        }
        JsonNode jps = session.jps();
        if (jps != null) {
            for (JsonNode dump : jps.path("threadDumps")) {
                dumps.add(readJson(dump));
            }
        }
        dumps.sort((a, b) -> Long.compare(a.getTimeMicros(), b.getTimeMicros()));
    }

    private static long micros(Instant instant) {
        return instant.getEpochSecond() * 1_000_000L + instant.getNano() / 1000;
    }

    /** Parses the text of a thread dump (the Thread.print form). */
    public DumpHeader parse(long timeMicros, String label, String text) {
        List<ThreadEntry> entries = new ArrayList<>();
        int skipped = 0;
        String[] lines = text.split("\\R");
        for (int i = 0; i < lines.length; i++) {
            Matcher header = HEADER.matcher(lines[i]);
            if (!header.matches()) {
                continue;
            }
            String name = header.group(1);
            String id = header.group(2);
            int j = i + 1;
            Thread.State state = null;
            if (j < lines.length) {
                Matcher stateLine = STATE.matcher(lines[j]);
                if (stateLine.matches()) {
                    state = Thread.State.valueOf(stateLine.group(1));
                    j++;
                }
            }
            List<String> stack = new ArrayList<>();
            while (j < lines.length && lines[j].startsWith("\t")) {
                stack.add(lines[j].trim());
                j++;
            }
            i = j - 1;
            if (id == null || state == null) {
                skipped++;
                continue;
            }
            long threadId = Long.parseLong(id);
            threads.putIfAbsent(threadId, new ThreadInfo(threadId, name, null, false));
            entries.add(new ThreadEntry(threadId, name, state, stack, null, false, null, null));
        }
        return new DumpHeader(timeMicros, label, entries, skipped);
    }

    /**
     * A saved dump: {time (epoch ms), label?, threads: [{id, name, state, group?, container?,
     * virtual?, stack: [frame text, ...]}]}.
     */
    private DumpHeader readJson(JsonNode dump) {
        List<ThreadEntry> entries = new ArrayList<>();
        for (JsonNode t : dump.path("threads")) {
            long threadId = t.path("id").asLong();
            String name = t.path("name").asString("");
            List<String> stack = new ArrayList<>();
            for (JsonNode frame : t.path("stack")) {
                stack.add(frame.asString());
            }
            boolean virtual = t.path("virtual").asBoolean(false);
            String group = t.hasNonNull("group") ? t.get("group").asString() : null;
            threads.putIfAbsent(threadId, new ThreadInfo(threadId, name, group, virtual));
            entries.add(new ThreadEntry(threadId, name, Thread.State.valueOf(t.path("state").asString("RUNNABLE")), stack, null,
                    virtual, group, t.hasNonNull("container") ? t.get("container").asString() : null));
        }
        String label = dump.hasNonNull("label") ? dump.get("label").asString() : null;
        return new DumpHeader(dump.path("time").asLong() * 1000, label, entries, 0);
    }

    public List<DumpHeader> getDumps() {
        return dumps;
    }

    public ThreadInfo getThreadDesc(long threadId) {
        return threads.get(threadId);
    }
}
