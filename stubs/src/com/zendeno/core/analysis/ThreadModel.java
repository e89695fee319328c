// Stand-in for the profiler host's thread model (the host can't be had): the threads of a snapshot
// (from the JFR recording, the .jps call trees and the probe events), with times in µs since the VM start.
package com.zendeno.core.analysis;

import com.zendeno.core.model.ThreadInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ThreadModel {
    private final Map<Long, ThreadInfo> byId = new LinkedHashMap<>();
    private long lastTimestamp;

    public ThreadInfo getThreadDesc(long threadId) {
        return byId.get(threadId);
    }

    /** The end of the recording in µs since the VM start. */
    public long getLastTimestamp() {
        return lastTimestamp;
    }

    void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    ThreadInfo getOrAdd(long threadId, String name, String group, boolean virtual) {
        return byId.computeIfAbsent(threadId, id -> new ThreadInfo(id, name, group, virtual));
    }

    public Collection<ThreadInfo> threads() {
        return byId.values();
    }

    public List<Node> nodes() {
        List<Node> nodes = new ArrayList<>();
        for (ThreadInfo info : byId.values()) nodes.add(new Node(info));
        return nodes;
    }

    /** A thread entry of the model. */
    public static class Node {
        private final ThreadInfo info;

        Node(ThreadInfo info) {
            this.info = info;
        }

        public ThreadInfo threadInfo() {
            return info;
        }
    }
}
