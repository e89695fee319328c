// Stand-in for the profiler host's recorder options (the host can't be had).
package com.zendeno.core.comm.requests;

public enum RecorderOption {
    /** Record what the attach options ask for, nothing else. */
    DEFAULT
}
