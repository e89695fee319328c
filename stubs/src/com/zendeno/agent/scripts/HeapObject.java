// Stand-in for the profiler host's heap script API (the host can't be had): the view of one heap
// object that filter and group scripts get as their heapObject parameter.
package com.zendeno.agent.scripts;

import java.util.List;

public interface HeapObject {
    /** The class name, arrays end in "[]", e.g. "java.lang.String", "byte[]". */
    String getClassName();

    /** True when the object's class or one of its superclasses has the given name. */
    boolean isInstanceOf(String className);

    long getShallowSize();

    /** The size of the objects that only this object keeps alive (itself included). */
    long getRetainedSize();

    /** The names of the instance fields, inherited ones included. */
    List<String> getFieldNames();

    /**
     * The value of an instance field: null, a boxed primitive (Integer, Long, Boolean, ...) or a
     * HeapObject. An unknown field name throws IllegalArgumentException.
     */
    Object getFieldValue(String fieldName);

    /** The object an object field references, null for null. */
    HeapObject getReference(String fieldName);

    /** The value of a java.lang.String field, null when the field is null or no string. */
    String getString(String fieldName);

    /** The value of this object if it is a java.lang.String, else null. */
    String getStringValue();

    boolean isArray();

    /** The array length, -1 for objects that are no arrays. */
    int getArrayLength();

    /** An array element: null, a boxed primitive or a HeapObject. */
    Object getArrayElement(int index);
}
