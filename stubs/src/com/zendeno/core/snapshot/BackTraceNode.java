// Stand-in for the profiler host's back trace node (the host can't be had): one frame of a recorded
// probe stack; parents lead towards the outermost frame and end at a parentless root sentinel.
package com.zendeno.core.snapshot;

public class BackTraceNode {
    private final int id;
    private final BackTraceNode parent;
    private final long methodId;
    private final int lineNumber;

    public BackTraceNode(int id, BackTraceNode parent, long methodId, int lineNumber) {
        this.id = id;
        this.parent = parent;
        this.methodId = methodId;
        this.lineNumber = lineNumber;
    }

    public int getId() { return id; }
    public BackTraceNode parent() { return parent; }
    public long methodId() { return methodId; }
    public int getLineNumber() { return lineNumber; }
}
