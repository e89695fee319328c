// Stand-in for the profiler host's thread state (the host can't be had): the state of a thread in a
// stretch of its state timeline; code is the value stored in the state sequence.
package com.zendeno.core.model;

public enum ThreadState {
    RUNNING(0),
    WAITING(1),
    BLOCKED(2),
    NET_IO(3),
    DEAD(4);

    private final int code;

    ThreadState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
