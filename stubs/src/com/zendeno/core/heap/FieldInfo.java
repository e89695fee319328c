// Stand-in for the profiler host's heap engine (the host can't be had): an instance field of a heap class with its
// JVM type descriptor (for object fields inferred from the values the heap dump holds).
package com.zendeno.core.heap;

import com.zendeno.core.model.ClassDescriptor;
import java.util.function.Supplier;

public class FieldInfo {
    private final String name;
    private final ClassDescriptor declaringClass;
    private final Supplier<String> typeDescriptor;
    private String resolvedType;

    public FieldInfo(String name, ClassDescriptor declaringClass, Supplier<String> typeDescriptor) {
        this.name = name;
        this.declaringClass = declaringClass;
        this.typeDescriptor = typeDescriptor;
    }

    public String fieldName() { return name; }
    public ClassDescriptor declaringClass() { return declaringClass; }

    /** "I", "Ljava/lang/String;", "[Ljava/lang/Object;", ... */
    public synchronized String typeDescriptor() {
        if (resolvedType == null) resolvedType = typeDescriptor.get();
        return resolvedType;
    }

    @Override
    public String toString() { return declaringClass.getName() + "." + name; }
}
