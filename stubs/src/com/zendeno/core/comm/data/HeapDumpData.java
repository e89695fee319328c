// Stand-in for the profiler host's heap engine (the host can't be had): the classes of a heap dump
// (or of another class source such as JFR object counts).
package com.zendeno.core.comm.data;

import com.zendeno.core.model.ClassDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public interface HeapDumpData {
    void forEachClassDesc(Consumer<ClassDescriptor> action);

    /** The class with the given internal name id, null when unknown. */
    ClassDescriptor getClassDesc(int classId);

    default List<ClassDescriptor> filterClassDesc(Predicate<ClassDescriptor> predicate) {
        List<ClassDescriptor> result = new ArrayList<>();
        forEachClassDesc(c -> {
            if (predicate.test(c)) result.add(c);
        });
        return result;
    }
}
