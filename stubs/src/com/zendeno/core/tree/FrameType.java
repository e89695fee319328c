// Stand-in for the profiler host's frame type (the host can't be had): what a call tree frame stands
// for (a Java method, the root, a probe split, an aggregated class or package, ...).
package com.zendeno.core.tree;

public enum FrameType {
    JVM,
    FRAMEWORK,
    ROOT,
    EXECUTION_SITE,
    PROBE,
    METHOD_SPLIT,
    NESTED_METHOD_SPLIT,
    JAVASCRIPT,
    ASYNC,
    HIDDEN,
    AGGREGATED,
    LABEL,
    NONE,
    SYNTHETIC;

    /** Second spelling of AGGREGATED. */
    public static final FrameType AGGREGATE = AGGREGATED;

    public static boolean isAsync(FrameType type) {
        return type == ASYNC;
    }

    public static boolean isJvm(FrameType type) {
        return type == JVM;
    }

    public static boolean isFramework(FrameType type) {
        return type == FRAMEWORK;
    }

    /** Frames that are labelled by their method name alone. */
    public static boolean usesMethodName(FrameType type) {
        if (type == null) return false;
        switch (type) {
            case ROOT: case EXECUTION_SITE: case PROBE: case METHOD_SPLIT: case NESTED_METHOD_SPLIT:
            case ASYNC: case AGGREGATED: case LABEL: case FRAMEWORK:
                return true;
            default:
                return false;
        }
    }
}
