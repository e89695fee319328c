// Stand-in for the profiler host's stack frame record (the host can't be had): one frame of a call
// path, a method id of the class registry and a line number (or line code).
package com.zendeno.core.model;

public record StackFrameRecord(long methodId, int lineNumber) {
}
