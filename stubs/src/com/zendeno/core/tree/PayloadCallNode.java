// Stand-in for the profiler host's payload node (the host can't be had): a call tree node that stands
// for one payload (an SQL statement, a URL, ...) given by its description, which is also its name.
package com.zendeno.core.tree;

import com.zendeno.core.model.CallNode;
import com.zendeno.core.tree.named.NamedMethodCallNode;

public class PayloadCallNode extends NamedMethodCallNode {
    private final String payloadDescription;

    public PayloadCallNode(long methodId, short lineNumber, String payloadDescription) {
        super(methodId, lineNumber, payloadDescription);
        this.payloadDescription = payloadDescription;
    }

    public String getPayloadDescription() {
        return payloadDescription;
    }

    @Override
    public CallNode copyTree() {
        PayloadCallNode copy = new PayloadCallNode(methodId(), getLineNumber(), payloadDescription);
        copyInto(copy);
        return copy;
    }
}
