// Stand-in for the profiler host's call tree type (the host can't be had): the root of a call tree;
// every CallNode is one.
package com.zendeno.core.calltree;

public interface CallTree {
}
