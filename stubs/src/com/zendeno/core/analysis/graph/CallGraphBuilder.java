// Stand-in for the profiler host's payload hot spot builder (the host can't be had): turns a probe
// payload tree into hot spots. Each payload description becomes a named child of the returned root
// with the payloads' time and count for the metric; below it are its callers: the node that holds the
// payload, then that node's caller, up to the tree root, each with the same time and count summed.
package com.zendeno.core.analysis.graph;

import com.zendeno.agent.probe.payload.PayloadEvent;
import com.zendeno.agent.probe.structures.Metric;
import com.zendeno.core.model.CallNode;
import com.zendeno.core.tree.PayloadCallNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CallGraphBuilder {
    /** The registry, settings and flag are not used by the stand-in: the tree carries its method ids. */
    public CallGraphBuilder(Object registry, Object settings, boolean flag) {
    }

    /** The samples argument is not used by the stand-in. */
    public CallNode build(CallNode root, Metric metric, Object samples) {
        int metricId = metric.getId();
        Map<String, PayloadCallNode> hotspots = new LinkedHashMap<>();
        collect(root, root, metricId, hotspots);
        CallNode result = new CallNode();
        for (PayloadCallNode hotspot : hotspots.values()) {
            result.addValue(hotspot.getValue());
            result.addCallCount(hotspot.getCount());
            result.addChild(hotspot);
        }
        return result;
    }

    private static void collect(CallNode node, CallNode root, int metricId, Map<String, PayloadCallNode> hotspots) {
        for (PayloadEvent payload : node.payloads()) {
            long time = payload.getTime(metricId);
            long count = payload.getCount(metricId);
            PayloadCallNode hotspot = hotspots.computeIfAbsent(payload.getDescription(),
                    d -> new PayloadCallNode(0, (short) 0, d));
            hotspot.addValue(time);
            hotspot.addCallCount(count);
            CallNode caller = hotspot;
            for (CallNode frame = node; frame != null && frame != root; frame = frame.getParent()) {
                caller = caller.getOrAddChild(frame.methodId(), frame.getLineNumber());
                caller.addValue(time);
                caller.addCallCount(count);
            }
        }
        for (CallNode child : node.children()) {
            collect(child, root, metricId, hotspots);
        }
    }
}
