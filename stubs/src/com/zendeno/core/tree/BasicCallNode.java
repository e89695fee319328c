// Stand-in for the profiler host's basic call tree node (the host can't be had): a CallNode made
// from a method id and a line code, the base of derived nodes.
package com.zendeno.core.tree;

import com.zendeno.core.model.CallNode;

public class BasicCallNode extends CallNode {
    public BasicCallNode(long methodId, short lineNumber) {
        super(methodId, lineNumber);
    }
}
