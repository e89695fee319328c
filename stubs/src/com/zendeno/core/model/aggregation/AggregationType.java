// Stand-in for the profiler host's aggregation level (the host can't be had): call tree frames are
// shown per method (no aggregation), per class, per package or per component (top-level package).
package com.zendeno.core.model.aggregation;

public enum AggregationType {
    NONE("method"),
    CLASS("class"),
    PACKAGE("package"),
    COMPONENT("component");

    /** The default level, methods. */
    public static final AggregationType DEFAULT = NONE;

    private final String label;

    AggregationType(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public String displayName() {
        return label;
    }

    /** The level of heap allocation requests, which take the same levels. */
    public AggregationType heapAggregation() {
        return this;
    }

    public static AggregationType fromName(String name) {
        for (AggregationType t : values()) {
            if (t.label.equalsIgnoreCase(name) || t.name().equalsIgnoreCase(name)) return t;
        }
        return null;
    }

    /** The name this level gives a frame of [className] (and [methodName] for methods). */
    public String aggregate(String className, String methodName) {
        switch (this) {
            case CLASS:
                return className;
            case PACKAGE: {
                int dot = className.lastIndexOf('.');
                return dot < 0 ? "<default package>" : className.substring(0, dot);
            }
            case COMPONENT: {
                String[] parts = className.split("\\.");
                if (parts.length <= 1) return "<default package>";
                return parts.length == 2 ? parts[0] : parts[0] + "." + parts[1];
            }
            default:
                return className + "." + methodName;
        }
    }
}
