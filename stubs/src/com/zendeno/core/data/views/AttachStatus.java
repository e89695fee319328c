// Stand-in for the profiler host's attach status of a transformed tree (the host can't be had).
package com.zendeno.core.data.views;

public enum AttachStatus {
    NONE,
    ATTACHED;

    /** Second spelling of NONE, used by the allocation hot spots. */
    public static final AttachStatus DEFAULT = NONE;
}
