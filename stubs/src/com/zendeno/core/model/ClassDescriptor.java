// Stand-in for the profiler host's class descriptor (the host can't be had): a class of the class
// registry with its name and the frame type of its methods.
package com.zendeno.core.model;

import com.zendeno.core.tree.FrameType;

public class ClassDescriptor {
    private final long id;
    private final FrameType frameType;
    private final String name;
    private final boolean isInterface;
    private boolean splitCapped;
    private final java.util.Set<Long> methodIds = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public ClassDescriptor(long id, FrameType frameType, String name, boolean isInterface) {
        this.id = id;
        this.frameType = frameType;
        this.name = name;
        this.isInterface = isInterface;
    }

    public long getId() { return id; }
    public String getName() { return name; }
    public String getClassName() { return name; }
    public String className() { return name; }
    public String qualifiedName() { return name; }
    public FrameType getComponentType() { return frameType; }
    public FrameType frameType() { return frameType; }
    public boolean isInterface() { return isInterface; }
    public boolean isSplitCapped() { return splitCapped; }
    public void setSplitCapped(boolean splitCapped) { this.splitCapped = splitCapped; }

    /** Records that the method with [methodId] belongs to this class (each ClassInfo of the class does). */
    public void addMethod(long methodId) { methodIds.add(methodId); }
    public boolean hasMethod(long methodId) { return methodIds.contains(methodId); }

    // Heap role (stand-in heap engine, com.zendeno.core.analysis.heap): the heap dump's class
    // descriptors override these.
    /** The class name as written in Java, arrays end in "[]". */
    public String typeName() { return name; }
    /** The internal name id that class filters match on. */
    public int getInternalName() { return (int) id; }
    /** Object information of a heap class, null for classes without heap data. */
    public ObjectInfo getObjectInfo() { return null; }
    /** The instance fields including inherited ones, null for classes without heap data. */
    public java.util.List<com.zendeno.core.heap.FieldInfo> fields() { return null; }
    /** The instance fields the class itself declares, null for classes without heap data. */
    public java.util.List<com.zendeno.core.heap.FieldInfo> declaredFields() { return null; }

    @Override
    public String toString() {
        return name;
    }
}
