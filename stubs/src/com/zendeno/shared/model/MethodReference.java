// Stand-in for the profiler host's method reference (the host can't be had): a method given by its
// class name, method name and JVM signature.
package com.zendeno.shared.model;

public record MethodReference(String className, String methodName, String signature) {
    public String getClassName() { return className; }
    public String getMethodName() { return methodName; }
    public String getSignature() { return signature; }
}
