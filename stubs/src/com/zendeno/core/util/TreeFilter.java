// Stand-in for the profiler host's call tree filter (the host can't be had). As a visitor, a subclass
// answers postVisitShouldRemove for each node, children first (see CallNode.addFilter). The static
// apply keeps the frames whose class the inclusion text filter accepts (and that no excluded method
// entry names): the frames of other classes are left out and their callees move up to the nearest
// kept caller, so every kept node keeps its value.
package com.zendeno.core.util;

import com.zendeno.core.analysis.AnalysisSettings;
import com.zendeno.core.calltree.TextFilter;
import com.zendeno.core.calltree.methods.MethodRef;
import com.zendeno.core.data.classes.ClassRegistry;
import com.zendeno.core.filter.FilterTarget;
import com.zendeno.core.model.CallNode;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.tree.FrameType;

public abstract class TreeFilter<T> {
    /** True when [node] is to be removed; called after its children were visited. */
    public boolean postVisitShouldRemove(T node) {
        return false;
    }

    public static CallNode apply(CallNode tree, ClassRegistry registry, boolean timeFilter, AnalysisSettings settings,
                                 Iterable<? extends MethodRef> excluded, TextFilter exclusion, TextFilter inclusion,
                                 FilterTarget target, boolean keepRoot, boolean invert) {
        CallNode result = new CallNode(tree.methodId(), tree.getLineNumber());
        result.assignValue(tree.getValue());
        result.setCallCount(tree.getCount());
        result.setPayloads(tree.payloads());
        copy(tree, result, registry, excluded, exclusion, inclusion, target);
        return result;
    }

    private static void copy(CallNode source, CallNode target, ClassRegistry registry, Iterable<? extends MethodRef> excluded,
                             TextFilter exclusion, TextFilter inclusion, FilterTarget filterTarget) {
        for (CallNode child : source.children()) {
            if (accepts(child, registry, excluded, exclusion, inclusion, filterTarget)) {
                CallNode copy = target.getOrAddChild(child.methodId(), child.getLineNumber());
                copy.addValue(child.getValue());
                copy.addCallCount(child.getCount());
                copy.payloads().addAll(child.payloads());
                copy(child, copy, registry, excluded, exclusion, inclusion, filterTarget);
            } else {
                copy(child, target, registry, excluded, exclusion, inclusion, filterTarget);
            }
        }
    }

    private static boolean accepts(CallNode node, ClassRegistry registry, Iterable<? extends MethodRef> excluded,
                                   TextFilter exclusion, TextFilter inclusion, FilterTarget target) {
        ClassInfo info = registry.lookup(node.methodId());
        if (info == null || info.getClassDesc() == null || info.getClassDesc().frameType() != FrameType.JVM) {
            return true;
        }
        String className = info.getClassDesc().getName();
        String value = target == FilterTarget.METHOD ? className + "." + info.getMethodName() : className;
        if (excluded != null) {
            for (MethodRef ref : excluded) {
                if (ref.matches(className, info.getMethodName())) return false;
            }
        }
        if (exclusion != TextFilter.DEFAULT && !exclusion.isEmpty() && exclusion.matches(value)) {
            return false;
        }
        return inclusion.matches(value);
    }
}
