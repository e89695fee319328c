// Stand-in for the profiler host's payload filter (the host can't be had): keeps the payloads whose
// description the predicate accepts; each node's value and count become the [metric] time and count
// of the payloads kept in its subtree, and subtrees without kept payloads are left out.
package com.zendeno.core.filter;

import com.zendeno.agent.probe.payload.PayloadEvent;
import com.zendeno.agent.probe.structures.Metric;
import com.zendeno.core.model.CallNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class PayloadFilter {
    private PayloadFilter() {
    }

    public static CallNode apply(CallNode tree, Predicate<String> accepts, Metric metric) {
        filter(tree, accepts, metric.getId());
        return tree;
    }

    /** Filters the subtree of [node] in place; returns whether a payload was kept in it. */
    private static boolean filter(CallNode node, Predicate<String> accepts, int metricId) {
        List<PayloadEvent> kept = new ArrayList<>();
        long value = 0;
        long count = 0;
        for (PayloadEvent p : node.payloads()) {
            if (accepts.test(p.getDescription())) {
                kept.add(p);
                value += p.getTime(metricId);
                count += p.getCount(metricId);
            }
        }
        node.setPayloads(kept);
        boolean any = !kept.isEmpty();
        for (CallNode child : new ArrayList<>(node.children())) {
            if (filter(child, accepts, metricId)) {
                any = true;
                value += child.getValue();
                count += child.getCount();
            } else {
                node.removeChild(child);
            }
        }
        node.assignValue(value);
        node.setCallCount(count);
        return any;
    }
}
