// Stand-in for the profiler host's payload node (the host can't be had): a call tree node that stands
// for one payload (an SQL statement, a URL, ...) given by its description.
package com.zendeno.core.tree;

import com.zendeno.core.model.CallNode;

public class PayloadCallNode extends CallNode {
    private final String payloadDescription;

    public PayloadCallNode(long methodId, short lineNumber, String payloadDescription) {
        super(methodId, lineNumber);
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
