// Stand-in for the profiler host's heap engine (the host can't be had): object or primitive arrays.
package com.zendeno.core.model;

public enum ArrayKind {
    OBJECT,
    PRIMITIVE
}
