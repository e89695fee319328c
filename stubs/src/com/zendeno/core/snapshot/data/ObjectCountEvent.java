// Stand-in for the profiler host's JFR object counts (the host can't be had): the jdk.ObjectCount
// events of a recording, one dump per garbage collection that reported them (timestamp in µs since
// the recording start), each a class histogram. The classes of all dumps form its class source.
package com.zendeno.core.snapshot.data;

import com.zendeno.core.comm.data.HeapDumpData;
import com.zendeno.core.model.ClassDescriptor;
import com.zendeno.core.model.ClassDescriptorRef;
import jdk.jfr.consumer.RecordedClass;
import jdk.jfr.consumer.RecordedEvent;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ObjectCountEvent implements HeapDumpData {
    /** One histogram; its classes form a class source too. */
    public static class Dump implements HeapDumpData {
        private final long timestamp;
        private final List<ClassDescriptorRef> classes;

        public Dump(long timestamp, List<ClassDescriptorRef> classes) {
            this.timestamp = timestamp;
            this.classes = classes;
        }

        /** µs since the recording start. */
        public long getTimestamp() { return timestamp; }
        public List<ClassDescriptorRef> getClasses() { return classes; }

        @Override
        public void forEachClassDesc(Consumer<ClassDescriptor> action) {
            for (ClassDescriptorRef ref : classes) action.accept(ref.getDescriptor());
        }

        @Override
        public ClassDescriptor getClassDesc(int classId) {
            for (ClassDescriptorRef ref : classes) if (ref.getMatchName() == classId) return ref.getDescriptor();
            return null;
        }
    }

    private final List<Dump> dumps;
    private final List<ClassDescriptor> classes;

    private ObjectCountEvent(List<Dump> dumps, List<ClassDescriptor> classes) {
        this.dumps = dumps;
        this.classes = classes;
    }

    /** The object counts of the events, null when there are no jdk.ObjectCount events. */
    public static ObjectCountEvent of(List<RecordedEvent> events) {
        Instant start = null;
        for (RecordedEvent e : events) {
            if (start == null || e.getStartTime().isBefore(start)) start = e.getStartTime();
        }
        Map<String, ClassDescriptor> classes = new LinkedHashMap<>();
        Map<Long, List<ClassDescriptorRef>> byGc = new LinkedHashMap<>();
        Map<Long, Long> times = new LinkedHashMap<>();
        for (RecordedEvent e : events) {
            if (!e.getEventType().getName().equals("jdk.ObjectCount")) continue;
            RecordedClass objectClass = e.getClass("objectClass");
            if (objectClass == null) continue;
            String name = typeName(objectClass.getName());
            ClassDescriptor descriptor = classes.computeIfAbsent(name, n -> new ClassDescriptor(classes.size(), null, n, false));
            long gcId = e.hasField("gcId") ? e.getLong("gcId") : 0;
            byGc.computeIfAbsent(gcId, k -> new ArrayList<>())
                    .add(new ClassDescriptorRef(descriptor, e.getLong("count"), e.getLong("totalSize")));
            long micros = java.time.Duration.between(start, e.getStartTime()).toNanos() / 1000;
            times.merge(gcId, micros, Math::min);
        }
        if (byGc.isEmpty()) return null;
        List<Dump> dumps = new ArrayList<>();
        for (Map.Entry<Long, List<ClassDescriptorRef>> e : byGc.entrySet()) dumps.add(new Dump(times.get(e.getKey()), e.getValue()));
        return new ObjectCountEvent(dumps, new ArrayList<>(classes.values()));
    }

    /** "[Ljava.lang.String;" and "[B" become "java.lang.String[]" and "byte[]". */
    static String typeName(String jvmName) {
        if (!jvmName.startsWith("[")) return jvmName;
        String element = jvmName.substring(1);
        switch (element) {
            case "Z": return "boolean[]";
            case "B": return "byte[]";
            case "C": return "char[]";
            case "S": return "short[]";
            case "I": return "int[]";
            case "J": return "long[]";
            case "F": return "float[]";
            case "D": return "double[]";
            default:
                if (element.startsWith("L") && element.endsWith(";")) return element.substring(1, element.length() - 1) + "[]";
                return typeName(element) + "[]";
        }
    }

    public List<Dump> getDumps() { return dumps; }

    @Override
    public void forEachClassDesc(Consumer<ClassDescriptor> action) {
        classes.forEach(action);
    }

    @Override
    public ClassDescriptor getClassDesc(int classId) {
        return classId >= 0 && classId < classes.size() ? classes.get(classId) : null;
    }
}
