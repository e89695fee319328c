// Stand-in for the profiler host's chain resolver (the host can't be had): from a node, follows the
// chain of single children that are synthetic wrapper nodes (method id 0, no frame of their own)
// down to the first node with content.
package com.zendeno.core.analysis;

import com.zendeno.core.model.CallNode;

public class ChainResolver {
    public Chain resolve(CallNode node, long minValue, int maxLength, boolean skipSynthetic, boolean stopAtSplit) {
        CallNode current = node;
        int length = 0;
        boolean ambiguous = false;
        while (current.getChildCount() == 1 && current.childAt(0).methodId() == 0L
                && (maxLength <= 0 || length < maxLength)) {
            current = current.childAt(0);
            length++;
        }
        if (length > 0 && current.getChildCount() > 1) {
            long first = current.childAt(0).getValue();
            ambiguous = first < minValue;
        }
        return new Chain(length, ambiguous, length > 0 ? current : null);
    }

    public static class Chain {
        private final int length;
        private final boolean ambiguous;
        private final CallNode lastNode;

        Chain(int length, boolean ambiguous, CallNode lastNode) {
            this.length = length;
            this.ambiguous = ambiguous;
            this.lastNode = lastNode;
        }

        public int length() { return length; }
        public boolean isAmbiguous() { return ambiguous; }
        public CallNode lastNode() { return lastNode; }
    }
}
