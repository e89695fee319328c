// Stand-in for the profiler host's thread dump tree node (the host can't be had): a container,
// a group of threads with identical stacks, or a single thread.
package com.zendeno.core.i.b;

public interface DumpNode {
}
