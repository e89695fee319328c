// Stand-in for the profiler host's heap engine (the host can't be had): the role of the listed heap items.
package com.zendeno.core.model;

public enum ObjectRole {
    INSTANCE
}
