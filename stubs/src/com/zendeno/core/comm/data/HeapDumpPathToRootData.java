// Stand-in for the profiler host's heap engine (the host can't be had): the paths from an object to GC roots as a
// tree: the root node is the object, children are referrers, leaves are GC roots.
package com.zendeno.core.comm.data;

import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.TreeNode;

public class HeapDumpPathToRootData {
    private final TreeNode<ReferenceEntry> pathTree;

    public HeapDumpPathToRootData(TreeNode<ReferenceEntry> pathTree) { this.pathTree = pathTree; }

    /** Null when no path to a GC root exists. */
    public TreeNode<ReferenceEntry> pathTree() { return pathTree; }
}
