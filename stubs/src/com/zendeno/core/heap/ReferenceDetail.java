// Stand-in for the profiler host's heap engine (the host can't be had): the target object of a reference.
package com.zendeno.core.heap;

public interface ReferenceDetail {
    Target target();

    interface Target {
        long id();
    }
}
