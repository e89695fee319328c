// Stand-in for the profiler host's tree node view (the host can't be had): the read side of a call
// tree node, implemented by CallNode.
package com.zendeno.core.tree;

import com.zendeno.agent.probe.payload.PayloadEvent;
import com.zendeno.core.model.CallNode;

import java.util.Iterator;
import java.util.List;

public interface TreeNode {
    long methodId();
    short getLineNumber();
    long getValue();
    long getCount();
    long totalCount();
    long ownTime();
    long baseTime();
    List<PayloadEvent> payloads();
    List<CallNode> children();
    Iterator<CallNode> childIterator();
}
