// Stand-in for the profiler host's method filter entry (the host can't be had): a class name
// pattern and optional method name whose frames are left out of call trees.
package com.zendeno.core.calltree.methods;

public class MethodRef {
    private final String classPattern;
    private final String methodName;

    public MethodRef(String classPattern, String methodName) {
        this.classPattern = classPattern;
        this.methodName = methodName;
    }

    public String getClassPattern() { return classPattern; }
    public String getMethodName() { return methodName; }

    /** True when the frame of [className].[method] is this entry's. */
    public boolean matches(String className, String method) {
        if (className == null) return false;
        String p = classPattern;
        boolean classMatch = p.endsWith("*") ? className.startsWith(p.substring(0, p.length() - 1)) : className.equals(p);
        return classMatch && (methodName == null || methodName.isEmpty() || methodName.equals(method));
    }
}
