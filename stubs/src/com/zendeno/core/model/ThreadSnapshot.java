// Stand-in for the profiler host's thread snapshot (the host can't be had): the threads of a heap
// dump with their states and stacks, read from the dump's thread roots.
package com.zendeno.core.model;

import com.zendeno.core.engine.thread.model.VirtualThreadInfo;
import com.zendeno.core.model.session.SnapshotClassRegistry;
import com.zendeno.core.tree.FrameType;
import org.gridkit.jvmtool.heapdump.HeapWalker;
import org.netbeans.lib.profiler.heap.GCRoot;
import org.netbeans.lib.profiler.heap.Heap;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.ThreadObjectGCRoot;

import java.util.ArrayList;
import java.util.List;

public class ThreadSnapshot {
    private final List<ThreadRecord> threads;

    public ThreadSnapshot(List<ThreadRecord> threads) {
        this.threads = threads;
    }

    public List<ThreadRecord> getThreads() {
        return threads;
    }

    /** The threads of a heap dump; their frames are registered as methods in [registry]. */
    public static ThreadSnapshot of(Heap heap, SnapshotClassRegistry registry) {
        List<ThreadRecord> records = new ArrayList<>();
        for (GCRoot root : heap.getGCRoots()) {
            if (!(root instanceof ThreadObjectGCRoot)) {
                continue;
            }
            Instance thread = root.getInstance();
            List<ThreadRecord.Frame> frames = new ArrayList<>();
            StackTraceElement[] stack = ((ThreadObjectGCRoot) root).getStackTrace();
            if (stack != null) {
                for (StackTraceElement element : stack) {
                    long methodId = registry.internMethod(element.getClassName(), element.getMethodName(), "", FrameType.JVM);
                    frames.add(new ThreadRecord.Frame(methodId, element.getLineNumber()));
                }
            }
            Number tid = field(thread, "tid");
            Object nameValue = HeapWalker.valueOf(thread, "name");
            String name = nameValue instanceof Instance ? HeapWalker.stringValue((Instance) nameValue) : (String) nameValue;
            boolean virtual = thread.getJavaClass().getName().equals("java.lang.VirtualThread");
            Number status = field(thread, "holder.threadStatus");
            if (status == null) {
                status = field(thread, "threadStatus");
            }
            long id = tid != null ? tid.longValue() : 0;
            records.add(new ThreadRecord(id, state(status != null ? status.intValue() : 0), frames,
                    virtual ? new VirtualThreadInfo(id, name) : new ThreadInfo(id, name, null, false)));
        }
        return new ThreadSnapshot(records);
    }

    private static Number field(Instance instance, String path) {
        try {
            Object value = HeapWalker.valueOf(instance, path);
            return value instanceof Number ? (Number) value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The thread state from the JVM's thread status bits. */
    private static Thread.State state(int status) {
        if ((status & 0x4) != 0) return Thread.State.RUNNABLE;
        if ((status & 0x400) != 0) return Thread.State.BLOCKED;
        if ((status & 0x10) != 0) return Thread.State.WAITING;
        if ((status & 0x20) != 0) return Thread.State.TIMED_WAITING;
        if ((status & 0x2) != 0) return Thread.State.TERMINATED;
        return (status & 0x1) == 0 ? Thread.State.NEW : Thread.State.RUNNABLE;
    }
}
