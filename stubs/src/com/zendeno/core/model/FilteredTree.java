// Stand-in for the profiler host's filtered call tree (the host can't be had): the call tree that
// the result filter engine gives back, a call node root like any other tree.
package com.zendeno.core.model;

public class FilteredTree extends CallNode {
    public FilteredTree(long methodId, short lineNumber) {
        super(methodId, lineNumber);
    }
}
