// Stand-in for the profiler host's hot spot transform (the host can't be had): turns a call tree into
// a hot spot tree. The root's children are the methods with self time (value minus the children's
// values; the invocation count of the call sites), summed over all call sites; below each hot spot
// are its back traces, the callers up to the outermost frame, carrying the part of the self time
// that came through them.
package com.zendeno.core.analysis.transform;

import com.zendeno.core.analysis.AnalysisSettings;
import com.zendeno.core.data.classes.ClassRegistry;
import com.zendeno.core.data.views.AttachStatus;
import com.zendeno.core.model.CallNode;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.tree.FrameType;

import java.util.ArrayDeque;
import java.util.Deque;

public class CallTreeTransformer {
    private final ClassRegistry registry;
    private final AnalysisSettings settings;
    private final boolean mergeLines;

    public CallTreeTransformer(ClassRegistry registry, AnalysisSettings settings, boolean mergeLines) {
        this.registry = registry;
        this.settings = settings;
        this.mergeLines = mergeLines;
    }

    protected ClassRegistry registry() {
        return registry;
    }

    /** True for nodes that stand for a frame (not the root, not a hidden frame when those are dropped). */
    protected boolean isRelevant(CallNode node) {
        if (node.methodId() == 0L) return false;
        ClassInfo info = registry.lookup(node.methodId());
        return !(settings.isDropHiddenFrames() && info != null && info.getClassDesc() != null
                && info.getClassDesc().frameType() == FrameType.HIDDEN);
    }

    /** The part of the node's value that is excluded from hot spot values; the stand-in excludes none. */
    protected long excludedValue(CallNode node, boolean callers) {
        return 0L;
    }

    public CallNode transform(CallNode root, AttachStatus status, boolean withLines, boolean inverted, Object filter) {
        CallNode result = new CallNode(0L, (short) 0);
        Deque<CallNode> stack = new ArrayDeque<>();
        for (CallNode child : root.children()) stack.push(child);
        long total = 0;
        while (!stack.isEmpty()) {
            CallNode node = stack.pop();
            for (CallNode child : node.children()) stack.push(child);
            long self = node.getValue() - node.childrenValue();
            long selfCount = node.getCount();
            // With [inverted] the counts include the nodes below, like values (allocation trees).
            if (inverted) for (CallNode child : node.children()) selfCount -= child.getCount();
            if (self == 0L && selfCount == 0L) continue;
            total += self;
            CallNode hotspot = result.getOrAddChild(node.methodId(), lineOf(node));
            hotspot.addValue(self);
            hotspot.addCallCount(selfCount);
            CallNode current = hotspot;
            for (CallNode caller = node.getParent(); caller != null && caller.getParent() != null; caller = caller.getParent()) {
                current = current.getOrAddChild(caller.methodId(), lineOf(caller));
                current.addValue(self);
                current.addCallCount(selfCount);
            }
        }
        result.assignValue(total);
        for (CallNode hotspot : result.children()) sortTree(hotspot);
        result.prepare();
        return result;
    }

    private short lineOf(CallNode node) {
        return mergeLines ? 0 : node.getLineNumber();
    }

    private static void sortTree(CallNode node) {
        node.prepare();
        for (CallNode child : node.children()) sortTree(child);
    }
}
