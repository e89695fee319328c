// Stand-in for the profiler host's result filter engine (the host can't be had): runs a call tree
// through the session's class filters and gives back the filtered tree. Frames of excluded classes
// are left out; their callees move up to the nearest kept caller and their own time stays with it.
package com.zendeno.core.analysis.filtering;

import com.zendeno.core.analysis.ProfilingDataSource;
import com.zendeno.core.data.aggregation.AggregationOptions;
import com.zendeno.core.data.classes.ClassRegistry;
import com.zendeno.core.filter.FilterSpec;
import com.zendeno.core.model.CallNode;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FilteredTree;
import com.zendeno.core.model.aggregation.AggregationType;
import com.zendeno.core.model.snapshot.SnapshotContext;
import com.zendeno.core.tree.FrameType;

public class ResultFilterEngine {
    private final FilterSpec filter;

    public ResultFilterEngine(SnapshotContext snapshot, FilterSpec filter, boolean aggregate, boolean includeAll,
                              AggregationType aggregation, AggregationOptions options, ProfilingDataSource dataSource) {
        this.filter = filter;
    }

    /** Filters [root]; [classes] names the frames (without it, every frame is kept). */
    public Result filter(CallNode root, boolean keepEmpty, boolean invert, ClassRegistry classes) {
        FilteredTree tree = new FilteredTree(root.methodId(), root.getLineNumber());
        tree.assignValue(root.getValue());
        tree.setCallCount(root.getCount());
        tree.setPayloads(root.payloads());
        copy(root, tree, classes, keepEmpty);
        return new Result(tree);
    }

    private void copy(CallNode source, CallNode target, ClassRegistry classes, boolean keepEmpty) {
        for (CallNode child : source.children()) {
            if (!keepEmpty && child.getValue() == 0 && child.getChildCount() == 0) continue;
            if (isExcluded(child, classes)) {
                copy(child, target, classes, keepEmpty);
                continue;
            }
            CallNode copy = target.getOrAddChild(child.methodId(), child.getLineNumber());
            copy.addValue(child.getValue());
            copy.addCallCount(child.getCount());
            copy.payloads().addAll(child.payloads());
            copy(child, copy, classes, keepEmpty);
        }
    }

    private boolean isExcluded(CallNode node, ClassRegistry classes) {
        if (classes == null || filter == null) return false;
        ClassInfo info = classes.lookup(node.methodId());
        if (info == null || info.getClassDesc() == null || info.getClassDesc().frameType() != FrameType.JVM) return false;
        return filter.isExcluded(info.getClassDesc().getName());
    }

    public static final class Result {
        private final FilteredTree tree;

        Result(FilteredTree tree) {
            this.tree = tree;
        }

        /** The number of threads in the result; unknown (null) for a tree without thread nodes. */
        public Integer getThreadCount() {
            return null;
        }

        public FilteredTree toTree(boolean prepare, boolean keepTotals) {
            return tree;
        }
    }
}
