// Stand-in for the profiler host's snapshot class registry (the host can't be had): interns the
// classes and methods of a loaded snapshot (JFR stack frames, .jps method names) and hands out ids
// (1, 2, ...; 0 is the tree root).
package com.zendeno.core.model.session;

import com.zendeno.core.comm.format.FrameFormatter;
import com.zendeno.core.data.classes.ClassRegistry;
import com.zendeno.core.data.source.stream.EntryStream;
import com.zendeno.core.model.ClassDescriptor;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.RecordedEntry;
import com.zendeno.core.model.SessionState;
import com.zendeno.core.tree.FrameType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class SnapshotClassRegistry implements ClassRegistry {
    private final Map<String, ClassDescriptor> classesByName = new HashMap<>();
    private final Map<String, ClassInfo> methodsByKey = new HashMap<>();
    private final Map<Long, ClassDescriptor> classesById = new HashMap<>();
    private final Map<Long, ClassInfo> methodsById = new HashMap<>();
    private long nextId = 1;

    /** The class of [className] with frames of [frameType], created on first use. */
    public synchronized ClassDescriptor internClass(String className, FrameType frameType) {
        String key = frameType + ":" + className;
        ClassDescriptor desc = classesByName.get(key);
        if (desc == null) {
            desc = new ClassDescriptor(nextId++, frameType, className, false);
            classesByName.put(key, desc);
            classesById.put(desc.getId(), desc);
        }
        return desc;
    }

    /** The id of the method [methodName][signature] of [className], created on first use. */
    public synchronized long internMethod(String className, String methodName, String signature, FrameType frameType) {
        ClassDescriptor desc = internClass(className, frameType);
        String key = desc.getId() + ":" + methodName + (signature == null ? "" : signature);
        ClassInfo info = methodsByKey.get(key);
        if (info == null) {
            info = new ClassInfo(nextId++, methodName, signature == null ? "" : signature, desc);
            methodsByKey.put(key, info);
            methodsById.put(info.getId(), info);
        }
        return info.getId();
    }

    /**
     * Interns a method given as "pkg.Class.method(signature)" (signature optional) with an optional
     * ":line", which is dropped; a name without a class becomes a label frame.
     */
    public long internMethodSpec(String spec) {
        spec = spec.replaceFirst(":\\d+$", "");
        String signature = "";
        String name = spec;
        int paren = spec.indexOf('(');
        if (paren >= 0) {
            signature = spec.substring(paren);
            name = spec.substring(0, paren);
        }
        if (name.startsWith("js:")) {
            return internMethod("", name.substring(3), signature, FrameType.JAVASCRIPT);
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return internMethod("", name, signature, FrameType.LABEL);
        }
        return internMethod(name.substring(0, dot), name.substring(dot + 1), signature, FrameType.JVM);
    }

    @Override public SessionState getCurrentState() { return SessionState.LOADED; }
    @Override public synchronized ClassDescriptor getClassDesc(long id) { return classesById.get(id); }
    @Override public synchronized ClassInfo getMethodDesc(long id) { return methodsById.get(id); }

    public synchronized java.util.List<ClassInfo> allEntries() { return new java.util.ArrayList<>(methodsById.values()); }

    @Override
    public synchronized ClassDescriptor findClassDesc(Predicate<ClassDescriptor> predicate) {
        for (ClassDescriptor d : classesById.values()) if (predicate.test(d)) return d;
        return null;
    }

    @Override
    public synchronized ClassInfo findMethodDesc(Predicate<ClassInfo> predicate) {
        for (ClassInfo m : methodsById.values()) if (predicate.test(m)) return m;
        return null;
    }

    @Override
    public synchronized EntryStream entries() {
        List<RecordedEntry> list = new ArrayList<>();
        for (ClassInfo m : methodsById.values()) list.add(new RecordedEntry(m));
        return new EntryStream(list.stream());
    }

    @Override public ClassDescriptor loadClassDesc(long id) { return getClassDesc(id); }

    @Override
    public RecordedEntry getEntry(long id) {
        ClassInfo m = getMethodDesc(id);
        return m == null ? null : new RecordedEntry(m);
    }

    @Override
    public void forEachEntry(Consumer<RecordedEntry> consumer) {
        entries().stream().forEach(consumer);
    }

    @Override public ClassInfo loadMethodDesc(long id) { return getMethodDesc(id); }

    /** Snapshots carry no script frames, so there are no translations. */
    @Override public List<?> getNames(String name) { return Collections.emptyList(); }
    @Override public String formatName(String name, FrameFormatter formatter) { return null; }
}
