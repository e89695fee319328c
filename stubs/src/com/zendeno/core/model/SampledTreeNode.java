// Stand-in for the profiler host's sampled tree node (the host can't be had): a call tree node that
// records how many trees were stitched in (kindId) and merged (flagId) from recursions.
package com.zendeno.core.model;

public class SampledTreeNode extends CallNode {
    private final int kindId;
    private final int flagId;

    public SampledTreeNode(long methodId, short lineNumber, int kindId, int flagId) {
        super(methodId, lineNumber);
        this.kindId = kindId;
        this.flagId = flagId;
    }

    public int getKindId() { return kindId; }
    public int getFlagId() { return flagId; }
}
