// Stand-in for the profiler host's heap engine (the host can't be had): the kinds of java.lang.ref references.
package com.zendeno.core.model;

public enum ReferenceType {
    WEAK("java.lang.ref.WeakReference"),
    SOFT("java.lang.ref.SoftReference"),
    PHANTOM("java.lang.ref.PhantomReference"),
    FINALIZER("java.lang.ref.FinalReference");

    private final String className;

    ReferenceType(String className) { this.className = className; }

    /** The reference class whose instances (and subclass instances) are of this kind. */
    public String getClassName() { return className; }
}
