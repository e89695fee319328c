// Stand-in for the profiler host's process query (the host can't be had): where JVMs are looked for.
package com.zendeno.attach;

public final class ProcessQuery {
    private ProcessQuery() {
    }

    public enum Scope {
        /** JVMs of this machine that the Attach API sees. */
        LOCAL
    }
}
