// Stand-in for the host's recording configuration (the host can't be had): a method whose slowest invocations
// are kept separately in the call tree.
package com.zendeno.config.methods;

public class ExceptionalMethod {
    private final String className;
    private final String methodName;
    private final String signature;

    public ExceptionalMethod(String className, String methodName, String signature) {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
    }

    public String getClassName() { return className; }
    public String getMethodName() { return methodName; }
    public String getSignature() { return signature; }
}
