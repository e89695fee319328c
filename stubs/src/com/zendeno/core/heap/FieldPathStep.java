// Stand-in for the profiler host's heap engine (the host can't be had): one step of a field path: a field (declared
// in one of the given classes) or the elements of an array.
package com.zendeno.core.heap;

import com.zendeno.core.model.ClassDescriptor;
import java.util.Collections;
import java.util.List;

public class FieldPathStep {
    private final ValueKind kind;
    private final List<ClassDescriptor> classes;
    private final String name;

    public FieldPathStep(ValueKind kind, List<ClassDescriptor> classes, String name) {
        this.kind = kind;
        this.classes = classes;
        this.name = name;
    }

    public FieldPathStep(ValueKind kind) {
        this(kind, Collections.emptyList(), null);
    }

    public ValueKind getKind() { return kind; }
    public List<ClassDescriptor> getClasses() { return classes; }
    public String getName() { return name; }
}
