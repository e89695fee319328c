// Stand-in for the profiler host's formatted frame (the host can't be had): one frame of a stack
// trace to be formatted, a class and method name.
package com.zendeno.core.comm.format;

public class FormatFrame {
    private final String className;
    private final String methodName;

    public FormatFrame(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }

    public String getClassName() { return className; }
    public String getMethodName() { return methodName; }

    @Override
    public String toString() {
        return className == null || className.isEmpty() ? methodName : className + "." + methodName;
    }
}
