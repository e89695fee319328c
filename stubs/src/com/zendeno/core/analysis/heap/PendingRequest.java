// Stand-in for the profiler host's heap engine (the host can't be had): the heap request being
// answered; cancel() makes it stop at its next object with a CancellationException.
package com.zendeno.core.analysis.heap;

import java.util.concurrent.CancellationException;

public final class PendingRequest {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    void check() {
        if (cancelled) throw new CancellationException("the heap request was cancelled");
    }
}
