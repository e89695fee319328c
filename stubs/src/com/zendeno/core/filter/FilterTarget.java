// Stand-in for the profiler host's filter target (the host can't be had): what a text filter is
// matched against; DEFAULT is the class name of a frame.
package com.zendeno.core.filter;

public enum FilterTarget {
    DEFAULT,
    METHOD
}
