// Stand-in for the profiler host's named method node (the host can't be had): a call tree node that
// carries its own name instead of a registry method.
package com.zendeno.core.tree.named;

import com.zendeno.core.model.CallNode;
import com.zendeno.core.naming.NamedNode;

public class NamedMethodCallNode extends CallNode implements NamedNode {
    private final String name;

    public NamedMethodCallNode(long methodId, short lineNumber, String name) {
        super(methodId, lineNumber);
        this.name = name;
    }

    @Override
    public String nodeName() {
        return name;
    }

    @Override
    public CallNode copyTree() {
        NamedMethodCallNode copy = new NamedMethodCallNode(methodId(), getLineNumber(), name);
        copyInto(copy);
        return copy;
    }
}
