// Stand-in for the profiler host's call tree search (the host can't be had): merges the outermost
// occurrences of a method (key: a ClassInfo) or of a class (key: a ClassDescriptor) in a call tree
// into one node, whose children are the calls that leave it (for a class, the first frames of other
// classes), merged by method. The result root has that node as its only child, or no child when the
// key does not occur.
package com.zendeno.core.analysis;

import com.zendeno.core.model.CallNode;
import com.zendeno.core.model.ClassDescriptor;
import com.zendeno.core.model.ClassInfo;

import java.util.ArrayList;
import java.util.List;

public class CallTreeSearch {
    public Result search(CallNode tree, Object key, boolean withLines, boolean caseSensitive) {
        List<CallNode> matches = new ArrayList<>();
        collect(tree, key, matches);
        CallNode root = new CallNode(0L, (short) 0);
        if (!matches.isEmpty()) {
            CallNode merged = new CallNode(matches.get(0).methodId(), (short) 0);
            root.addChild(merged);
            for (CallNode match : matches) {
                merged.addValue(match.getValue());
                merged.addCallCount(match.getCount());
                addCallees(match, key, merged);
            }
            root.assignValue(merged.getValue());
            merged.prepare();
        }
        return new Result(root);
    }

    private static void collect(CallNode node, Object key, List<CallNode> matches) {
        for (CallNode child : node.children()) {
            if (matches(child, key)) {
                matches.add(child);
            } else {
                collect(child, key, matches);
            }
        }
    }

    private static void addCallees(CallNode node, Object key, CallNode merged) {
        for (CallNode child : node.children()) {
            if (key instanceof ClassDescriptor && matches(child, key)) {
                addCallees(child, key, merged);
            } else {
                CallNode callee = merged.getOrAddChild(child.methodId(), (short) 0);
                callee.addValue(child.getValue());
                callee.addCallCount(child.getCount());
            }
        }
    }

    private static boolean matches(CallNode node, Object key) {
        if (key instanceof ClassInfo) {
            return node.methodId() == ((ClassInfo) key).getId();
        }
        if (key instanceof ClassDescriptor) {
            return ((ClassDescriptor) key).hasMethod(node.methodId());
        }
        return false;
    }

    public static class Result {
        private final CallNode root;

        Result(CallNode root) {
            this.root = root;
        }

        public boolean isEmpty() {
            return root.getChildCount() == 0;
        }

        public CallNode root() {
            return root;
        }
    }
}
