// Stand-in for the profiler host's registry state (the host can't be had).
package com.zendeno.core.model;

public enum SessionState {
    DEFAULT,
    LOADED
}
