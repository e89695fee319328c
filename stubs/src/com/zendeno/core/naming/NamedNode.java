// Stand-in for the profiler host's named node (the host can't be had): a tree node that carries a
// display name of its own (a payload hotspot, a named method node).
package com.zendeno.core.naming;

public interface NamedNode {
    String nodeName();

    default String getName() {
        return nodeName();
    }
}
