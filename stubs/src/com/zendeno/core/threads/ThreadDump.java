// Stand-in for the profiler host's thread dump (the host can't be had): one thread dump taken in a
// live JVM, in the .jps "threadDumps" form {time (epoch ms), label?, threads: [{id, name, state,
// group?, virtual?, stack: [frame]}]}. Dumps order by their time.
package com.zendeno.core.threads;

import com.zendeno.core.b.ThreadDumpContext;
import com.zendeno.core.i.DumpHeader;
import com.zendeno.core.session.DumpSession;
import tools.jackson.databind.node.ObjectNode;

public final class ThreadDump implements Comparable<ThreadDump> {
    private final ObjectNode json;
    private ThreadDumpContext context;

    public ThreadDump(ObjectNode json) {
        this.json = json;
    }

    public long getTime() {
        return json.path("time").asLong();
    }

    public String getLabel() {
        return json.hasNonNull("label") ? json.get("label").asString() : null;
    }

    public void setLabel(String label) {
        json.put("label", label);
        context = null;
    }

    public ObjectNode toJson() {
        return json;
    }

    /** The dump read as a loaded snapshot reads its saved dumps. */
    public synchronized ThreadDumpContext context() {
        if (context == null) {
            ObjectNode snapshot = json.objectNode();
            snapshot.putArray("threadDumps").add(json);
            DumpSession session = LiveSnapshotFile.load(snapshot);
            context = ThreadDumpContext.of(session);
        }
        return context;
    }

    public DumpHeader header() {
        return context().getDumps().get(0);
    }

    @Override
    public int compareTo(ThreadDump other) {
        return Long.compare(getTime(), other.getTime());
    }
}
