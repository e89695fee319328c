// Stand-in for the profiler host's method descriptor (the host can't be had): a method of the class
// registry with its name, JVM signature and declaring class.
package com.zendeno.core.model;

public class ClassInfo {
    private final long id;
    private final String methodName;
    private final String methodSignature;
    private final ClassDescriptor classDesc;

    public ClassInfo(long id, String methodName, String methodSignature, ClassDescriptor classDesc) {
        this.id = id;
        this.methodName = methodName;
        this.methodSignature = methodSignature;
        this.classDesc = classDesc;
        if (classDesc != null) classDesc.addMethod(id);
    }

    public long getId() { return id; }
    public String getMethodName() { return methodName; }
    public String getMethodSignature() { return methodSignature; }
    public ClassDescriptor getClassDesc() { return classDesc; }
    public ClassDescriptor declaringClass() { return classDesc; }
    public ClassDescriptor descriptor() { return classDesc; }
    public ClassDescriptor details() { return classDesc; }
    public ClassDescriptor frame() { return classDesc; }
    public ClassDescriptor typeInfo() { return classDesc; }

    @Override
    public String toString() {
        return (classDesc != null ? classDesc.getName() + "." : "") + methodName + methodSignature;
    }
}
