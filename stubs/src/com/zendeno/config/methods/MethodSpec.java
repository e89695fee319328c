// Stand-in for the host's recording configuration (the host can't be had): a method given by class name,
// method name and JVM parameter descriptor.
package com.zendeno.config.methods;

public interface MethodSpec {
    void setClassName(String className);
    void setMethodName(String methodName);
    void setSignature(String signature);
    String getClassName();
    String getMethodName();
    String getSignature();
}
