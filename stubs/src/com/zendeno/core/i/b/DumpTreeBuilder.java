// Stand-in for the profiler host's thread dump grouping (the host can't be had): threads with
// identical stack frames (state and lock lines aside) fold into one group, inside thread containers
// (virtual threads, with the other threads under a platform threads node) or thread groups.
package com.zendeno.core.i.b;

import com.zendeno.core.b.ThreadDumpContext;
import com.zendeno.core.i.DumpHeader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class DumpTreeBuilder {
    private DumpTreeBuilder() {
    }

    public static DumpTree build(DumpHeader header, ThreadDumpContext context) {
        List<ThreadEntry> threads = header.getThreads();
        boolean hasContainers = threads.stream().anyMatch(t -> t.getContainer() != null);
        boolean hasGroups = threads.stream().anyMatch(t -> t.getGroupName() != null);
        int[] groupCount = {0};
        List<DumpNode> children;
        if (hasContainers) {
            children = new ArrayList<>();
            Map<String, List<ThreadEntry>> byContainer = partition(threads, ThreadEntry::getContainer);
            for (Map.Entry<String, List<ThreadEntry>> e : byContainer.entrySet()) {
                List<DumpNode> nodes = groupStacks(e.getValue(), groupCount);
                children.add(e.getKey() == null
                        ? new ThreadGroupNode(ThreadGroupNode.Kind.PLATFORM_THREADS, null, e.getValue().size(), nodes)
                        : new ThreadGroupNode(ThreadGroupNode.Kind.CONTAINER, e.getKey(), e.getValue().size(), nodes));
            }
        } else if (hasGroups) {
            children = new ArrayList<>();
            Map<String, List<ThreadEntry>> byGroup = partition(threads, ThreadEntry::getGroupName);
            for (Map.Entry<String, List<ThreadEntry>> e : byGroup.entrySet()) {
                List<DumpNode> nodes = groupStacks(e.getValue(), groupCount);
                if (e.getKey() == null) {
                    children.addAll(nodes);
                } else {
                    children.add(new ThreadGroupNode(ThreadGroupNode.Kind.THREAD_GROUP, e.getKey(), e.getValue().size(), nodes));
                }
            }
        } else {
            children = groupStacks(threads, groupCount);
        }
        boolean virtual = threads.stream().anyMatch(ThreadEntry::isVirtual);
        return new DumpTree(children, virtual, threads.size(), groupCount[0], header.getSkippedThreads());
    }

    private static Map<String, List<ThreadEntry>> partition(List<ThreadEntry> threads, Function<ThreadEntry, String> key) {
        Map<String, List<ThreadEntry>> result = new LinkedHashMap<>();
        for (ThreadEntry t : threads) {
            result.computeIfAbsent(key.apply(t), k -> new ArrayList<>()).add(t);
        }
        return result;
    }

    private static List<DumpNode> groupStacks(List<ThreadEntry> threads, int[] groupCount) {
        Map<Object, List<ThreadEntry>> byStack = new LinkedHashMap<>();
        for (ThreadEntry t : threads) {
            byStack.computeIfAbsent(stackKey(t), k -> new ArrayList<>()).add(t);
        }
        List<DumpNode> nodes = new ArrayList<>();
        for (List<ThreadEntry> same : byStack.values()) {
            if (same.size() > 1) {
                nodes.add(new StackGroupNode(same));
                groupCount[0]++;
            } else {
                nodes.add(same.get(0));
            }
        }
        return nodes;
    }

    /** The frames of a thread: record frames, or the "at" lines of a text stack. */
    private static Object stackKey(ThreadEntry t) {
        if (t.getHasRecord()) {
            return t.getRecord().getFrameIds();
        }
        List<String> frames = new ArrayList<>();
        if (t.getStackTrace() != null) {
            for (String line : StackFrames.of(t.getStackTrace())) {
                if (!line.startsWith("- ")) {
                    frames.add(line);
                }
            }
        }
        return frames;
    }
}
