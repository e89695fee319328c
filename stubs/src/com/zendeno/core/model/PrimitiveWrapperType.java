// Stand-in for the profiler host's heap engine (the host can't be had): the primitive wrapper classes.
package com.zendeno.core.model;

public enum PrimitiveWrapperType {
    BOOLEAN(Boolean.class),
    BYTE(Byte.class),
    CHARACTER(Character.class),
    SHORT(Short.class),
    INTEGER(Integer.class),
    LONG(Long.class),
    FLOAT(Float.class),
    DOUBLE(Double.class);

    private final Class<?> wrapperClass;

    PrimitiveWrapperType(Class<?> wrapperClass) { this.wrapperClass = wrapperClass; }

    public String getSimpleName() { return wrapperClass.getSimpleName(); }
    public String getClassName() { return wrapperClass.getName(); }
}
