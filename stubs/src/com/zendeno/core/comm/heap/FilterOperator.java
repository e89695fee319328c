// Stand-in for the profiler host's heap engine (the host can't be had): the operators of a value filter.
package com.zendeno.core.comm.heap;

public enum FilterOperator {
    CONTAINS,
    STARTS_WITH,
    ENDS_WITH,
    EQUALS,
    REGEXP,
    IS_NULL,
    NOT_NULL
}
