// Stand-in for the profiler host's payload node (the host can't be had): a call tree node that stands
// for one payload (an SQL statement, a URL, ...) given by its description, which is also its name.
package com.zendeno.core.tree;

import com.zendeno.core.model.CallNode;
import com.zendeno.core.tree.named.NamedMethodCallNode;

public class PayloadCallNode extends NamedMethodCallNode {
    public PayloadCallNode(long methodId, short lineNumber, String payloadDescription) {
        super(methodId, lineNumber, payloadDescription);
    }

    public String getPayloadDescription() {
        return nodeName();
    }

    @Override
    public CallNode copyTree() {
        PayloadCallNode copy = new PayloadCallNode(methodId(), getLineNumber(), nodeName());
        copyInto(copy);
        return copy;
    }
}
