// Stand-in for the profiler host's probe payload trees (the host can't be had): answers the
// PAYLOAD_TREE request from the probe events of the session's event store. Each event's stack
// (outermost frame first) becomes a path of call nodes, one per method as in the cpu trees; the event becomes a payload (by
// description) of the path's last node, with its duration under the wall clock metric (ALL) and its
// probe metric values under their metric ids. A node's value and count are the sums for the
// requested metric over the events below it.
package com.zendeno.core.data.store.events;

import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.payload.PayloadEvent;
import com.zendeno.core.comm.data.PayloadTreeData;
import com.zendeno.core.comm.request.PayloadTreeRequest;
import com.zendeno.core.config.session.ExceptionalTimeType;
import com.zendeno.core.model.CallNode;
import com.zendeno.core.model.ThreadInfo;
import com.zendeno.core.probes.kinds.ProbeKind;
import com.zendeno.core.session.DumpSession;
import com.zendeno.probes.ProbeDef;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PayloadTrees {
    /** The id every custom and script probe answers to (they can't be told apart by id). */
    public static final int CUSTOM_PROBE_ID = -41;

    private PayloadTrees() {
    }

    public static PayloadTreeData handle(DumpSession session, PayloadTreeRequest request) {
        IEventDataStore store = IEventDataStore.of(session);
        IEventDataStore.ProbeData data = store.getProbeData(probeName(request.getProbeId(), request.getProbeName()));
        CallNode root = new CallNode();
        if (data == null) {
            return new PayloadTreeData(root);
        }
        Set<Long> threadIds = null;
        if (request.getThreads() != null) {
            threadIds = new HashSet<>();
            for (ThreadInfo thread : request.getThreads()) {
                threadIds.add(thread.getThreadId());
            }
        }
        int metricId = request.getMetric() != null ? request.getMetric().getId() : ExceptionalTimeType.ALL.code();
        List<ProbeEvent> events = data.getEvents();
        for (int i = 0; i < events.size(); i++) {
            ProbeEvent event = events.get(i);
            if (threadIds != null && !threadIds.contains(event.threadId())) {
                continue;
            }
            long value = valueOf(event, metricId);
            long[] stack = data.getStack(i);
            CallNode node = root;
            count(node, value);
            for (int f = 0; f < stack.length; f += 2) {
                node = node.getOrAddChild(stack[f], (short) 0);
                count(node, value);
            }
            PayloadEvent payload = findPayload(node, event.description());
            payload.add(ExceptionalTimeType.ALL.code(), event.duration(), 1);
            for (var metric : data.getInfo().getAdditionalPayloadMetrics()) {
                payload.add(metric.getId(), event.metricValue(metric.getId()), 1);
            }
        }
        return new PayloadTreeData(root);
    }

    /** The wall clock duration for ALL, a probe metric's value for its id, 0 for the other thread states. */
    private static long valueOf(ProbeEvent event, int metricId) {
        if (metricId == ExceptionalTimeType.ALL.code()) {
            return event.duration();
        }
        return event.metricValue(metricId);
    }

    private static void count(CallNode node, long value) {
        node.addValue(value);
        node.addCallCount(1);
    }

    private static PayloadEvent findPayload(CallNode node, String description) {
        String key = description == null ? "" : description;
        for (PayloadEvent payload : node.payloads()) {
            if (payload.getDescription().equals(key)) {
                return payload;
            }
        }
        PayloadEvent payload = new PayloadEvent(key);
        node.addPayload(payload);
        return payload;
    }

    /** The data key of the probe with the given id: a probe definition, a core probe kind, or the named custom or script probe. */
    private static String probeName(Integer probeId, String name) {
        if (probeId == null) {
            return null;
        }
        for (ProbeDef def : ProbeDef.values()) {
            if (def.getId() == probeId) {
                return def.getName();
            }
        }
        for (ProbeKind kind : ProbeKind.values()) {
            if (kind.getId() == probeId) {
                return kind.getName();
            }
        }
        return probeId == CUSTOM_PROBE_ID ? name : null;
    }
}
