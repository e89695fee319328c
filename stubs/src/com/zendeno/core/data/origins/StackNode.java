// Stand-in for the profiler host's origin stack node (the host can't be had): one frame of a
// reported JavaScript call stack (a String frame, or the event as a FormatFrame); the root has none.
package com.zendeno.core.data.origins;

import java.util.ArrayList;
import java.util.List;

public class StackNode {
    private final int id;
    private final Object frame;
    private final StackNode parent;
    final List<StackNode> children = new ArrayList<>();

    StackNode(int id, Object frame, StackNode parent) {
        this.id = id;
        this.frame = frame;
        this.parent = parent;
    }

    public Integer id() {
        return id;
    }

    public Object frame() {
        return frame;
    }

    public StackNode parent() {
        return parent;
    }

    public interface Visitor {
        /** Returns false to skip the children of [node]. */
        boolean visitNode(StackNode node);

        void afterNode(StackNode node);
    }
}
