// Stand-in for the profiler host's heap engine (the host can't be had): the groupings behind the
// heap inspections (HEAP_GROUPING). Inspections that select objects answer with one object set
// (HeapObjectData); the others with groups (HeapGroupData), each with its count, size and set.
package com.zendeno.core.analysis.heap;

import com.zendeno.api.agent.ScriptContext;
import com.zendeno.core.comm.data.HeapGroupData;
import com.zendeno.core.comm.data.HeapObjectData;
import com.zendeno.core.comm.request.heap.grouping.ArrayGrouping;
import com.zendeno.core.comm.request.heap.grouping.ClassLoaderGrouping;
import com.zendeno.core.comm.request.heap.grouping.ClassLoaderGroupingMode;
import com.zendeno.core.comm.request.heap.grouping.DuplicateArrayGrouping;
import com.zendeno.core.comm.request.heap.grouping.HeapGrouping;
import com.zendeno.core.comm.request.heap.grouping.LimitedGrouping;
import com.zendeno.core.comm.request.heap.grouping.PrimitiveWrapperGrouping;
import com.zendeno.core.comm.request.heap.grouping.ScriptGrouping;
import com.zendeno.core.comm.request.heap.grouping.StackReferenceGrouping;
import com.zendeno.core.comm.request.heap.grouping.WeakReferenceGrouping;
import com.zendeno.core.model.ArrayKind;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferenceType;
import org.netbeans.lib.profiler.heap.GCRoot;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.JavaClass;
import org.netbeans.lib.profiler.heap.JavaFrameGCRoot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class HeapGroupings {
    /** Objects with at least this many referrers count as having many incoming references. */
    static final int MANY_REFERENCES = 100;
    /** Groups of a grouping without its own limit. */
    static final int DEFAULT_LIMIT = 1000;

    private final HeapEngine engine;
    private final PendingRequest pending;

    HeapGroupings(HeapEngine engine, PendingRequest pending) {
        this.engine = engine;
        this.pending = pending;
    }

    /** Collects the objects of one group. */
    private static final class Acc {
        final BitSet objects = new BitSet();
        long count;
        long size;
    }

    Object group(HeapGrouping grouping) {
        BitSet set = engine.set(grouping.getSetId());
        switch (grouping.getType()) {
            case SELF_REFERENCING: return objects(set, this::selfReferencing);
            case INNER_CLASS_RETAINED: return innerClassRetained(set);
            case MANY_INCOMING_REFERENCES: return objects(set, i -> engine.incomingCount(i) >= MANY_REFERENCES);
            case NULL_FIELDS: return objects(set, this::allFieldsNull);
            case DUPLICATE_STRINGS: return duplicateStrings(set, limit(grouping));
            case DUPLICATE_PRIMITIVE_WRAPPERS: return duplicateWrappers(set, (PrimitiveWrapperGrouping) grouping);
            case DUPLICATE_ARRAYS: return duplicateArrays(set, (DuplicateArrayGrouping) grouping);
            case SPARSE_ARRAYS: return sparseArrays(set, limit(grouping));
            case ZERO_LENGTH_ARRAYS: return zeroLengthArrays(set, (ArrayGrouping) grouping);
            case THREAD_LOCAL: return threadLocals(set);
            case STACK_REFERENCED: return stackReferenced(set, (StackReferenceGrouping) grouping);
            case WEAKLY_REFERENCED: return weaklyReferenced(set, (WeakReferenceGrouping) grouping);
            case DUPLICATE_CLASSES: return duplicateClasses(set);
            case INSTANCES_BY_CLASS_LOADER: return byClassLoader(set, false);
            case CLASSES_BY_CLASS_LOADER:
                return byClassLoader(set, grouping instanceof ClassLoaderGrouping
                        && ((ClassLoaderGrouping) grouping).getMode() == ClassLoaderGroupingMode.CLASSES);
            case HASH_MAP_DISTRIBUTION: return hashMapDistribution(set, limit(grouping));
            case CUSTOM_GROUPING: return script(set, (ScriptGrouping) grouping);
            default: throw new UnsupportedOperationException("inspection " + grouping.getType());
        }
    }

    private static int limit(HeapGrouping grouping) {
        return grouping instanceof LimitedGrouping ? ((LimitedGrouping) grouping).getLimit() : DEFAULT_LIMIT;
    }

    private interface NodeTest {
        boolean test(int node);
    }

    private HeapObjectData objects(BitSet set, NodeTest test) {
        BitSet result = new BitSet();
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
            pending.check();
            if (test.test(i)) result.set(i);
        }
        return register(result);
    }

    private HeapObjectData register(BitSet result) {
        int id = engine.register(result);
        return new HeapObjectData(id, result.cardinality(), engine.shallowSize(result), engine.classesWithInstances(result), null);
    }

    private void add(Map<String, Acc> groups, String key, int node, long size) {
        Acc acc = groups.computeIfAbsent(key, k -> new Acc());
        acc.objects.set(node);
        acc.count++;
        acc.size += size;
    }

    /** Groups sorted by size (then name), cut to [limit]. */
    private HeapGroupData groups(Map<String, Acc> groups, int limit, String emptyMessage) {
        List<Map.Entry<String, Acc>> entries = new ArrayList<>(groups.entrySet());
        entries.sort(Comparator.comparingLong((Map.Entry<String, Acc> e) -> e.getValue().size).reversed()
                .thenComparing(Map.Entry::getKey));
        List<HeapGroupData.Group> result = new ArrayList<>();
        for (Map.Entry<String, Acc> e : entries.subList(0, Math.min(limit, entries.size()))) {
            int setId = engine.register(e.getValue().objects);
            result.add(new HeapGroupData.Group(e.getKey(), new HeapGroupData.Stats(e.getValue().count, e.getValue().size, setId)));
        }
        return new HeapGroupData(result, entries.size() > limit, result.isEmpty() ? emptyMessage : null, null);
    }

    // ---- object selections ----

    private boolean selfReferencing(int node) {
        for (int t : engine.out[node]) if (t == node) return true;
        return false;
    }

    private HeapObjectData innerClassRetained(BitSet set) {
        BitSet result = new BitSet();
        for (int i = 0; i < engine.n; i++) {
            pending.check();
            if (!engine.className(i).contains("$") || engine.isArray(i)) continue;
            for (HeapEngine.Slot s : engine.fieldSlots(i)) {
                if (s.isObject() && s.node >= 0 && s.node < engine.n && s.name.startsWith("this$") && set.get(s.node)) {
                    result.set(s.node);
                }
            }
        }
        return register(result);
    }

    private boolean allFieldsNull(int node) {
        if (engine.isArray(node)) return false;
        boolean any = false;
        for (HeapEngine.Slot s : engine.fieldSlots(node)) {
            if (!s.isObject()) continue;
            if (s.node >= 0) return false;
            any = true;
        }
        return any;
    }

    // ---- duplicates ----

    private HeapGroupData duplicateStrings(BitSet set, int limit) {
        Map<String, List<Integer>> byValue = new HashMap<>();
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
            pending.check();
            String value = engine.stringValue(i);
            if (value != null) byValue.computeIfAbsent(value, k -> new ArrayList<>()).add(i);
        }
        Map<String, Acc> groups = new LinkedHashMap<>();
        for (Map.Entry<String, List<Integer>> e : byValue.entrySet()) {
            if (e.getValue().size() < 2) continue;
            Acc acc = new Acc();
            java.util.Set<Integer> arrays = new java.util.HashSet<>();
            long arraySize = 0;
            for (int node : e.getValue()) {
                acc.objects.set(node);
                acc.count++;
                HeapEngine.Slot value = engine.field(node, "value");
                if (value != null && value.node >= 0 && arrays.add(value.node)) arraySize = engine.size[value.node];
            }
            // wasted: every copy but one, with its own backing array
            acc.size = (acc.count - 1) * engine.size[e.getValue().get(0)] + (arrays.size() - 1) * arraySize;
            String name = e.getKey().length() > 100 ? e.getKey().substring(0, 100) + "..." : e.getKey();
            groups.put("\"" + name + "\"", acc);
        }
        return groups(groups, limit, "no duplicate strings");
    }

    private HeapGroupData duplicateWrappers(BitSet set, PrimitiveWrapperGrouping grouping) {
        Map<String, Acc> groups = new LinkedHashMap<>();
        String className = grouping.getWrapperType().getClassName();
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
            if (!engine.className(i).equals(className)) continue;
            HeapEngine.Slot value = engine.field(i, "value");
            if (value != null) add(groups, value.primitive, i, engine.size[i]);
        }
        groups.values().removeIf(acc -> acc.count < 2);
        for (Acc acc : groups.values()) acc.size = acc.size / acc.count * (acc.count - 1);
        return groups(groups, DEFAULT_LIMIT, "no duplicate " + grouping.getWrapperType().getSimpleName() + " values");
    }

    private HeapGroupData duplicateArrays(BitSet set, DuplicateArrayGrouping grouping) {
        boolean objectArrays = grouping.getArrayKind() == ArrayKind.OBJECT;
        Map<String, Acc> groups = new LinkedHashMap<>();
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
            pending.check();
            if (!engine.isArray(i) || engine.isObjectArray(i) != objectArrays || engine.arrayLength(i) == 0) continue;
            StringBuilder key = new StringBuilder(engine.className(i)).append(" {");
            List<HeapEngine.Slot> slots = engine.arraySlots(i);
            for (int k = 0; k < slots.size(); k++) {
                if (k > 0) key.append(", ");
                HeapEngine.Slot s = slots.get(k);
                key.append(s.isObject() ? (s.node < 0 ? "null" : "#" + s.node) : s.primitive);
            }
            add(groups, key.append("}").toString(), i, engine.size[i]);
        }
        groups.values().removeIf(acc -> acc.count < 2);
        Map<String, Acc> named = new LinkedHashMap<>();
        for (Map.Entry<String, Acc> e : groups.entrySet()) {
            e.getValue().size = e.getValue().size / e.getValue().count * (e.getValue().count - 1);
            String key = e.getKey().length() > 120 ? e.getKey().substring(0, 120) + "...}" : e.getKey();
            named.put(key, e.getValue());
        }
        return groups(named, grouping.getLimit(), "no duplicate arrays");
    }

    // ---- arrays ----

    private HeapGroupData sparseArrays(BitSet set, int limit) {
        Map<String, Acc> groups = new LinkedHashMap<>();
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
            if (!engine.isObjectArray(i)) continue;
            List<HeapEngine.Slot> slots = engine.arraySlots(i);
            if (slots.isEmpty()) continue;
            int nulls = 0;
            for (HeapEngine.Slot s : slots) if (s.node < 0) nulls++;
            int percent = nulls * 100 / slots.size();
            if (percent < 50) continue;
            int bucket = Math.min(90, percent / 10 * 10);
            add(groups, bucket + "-" + (bucket == 90 ? 100 : bucket + 9) + "% null entries", i, engine.size[i]);
        }
        return groups(groups, limit, "no object arrays with at least half of their entries null");
    }

    private HeapGroupData zeroLengthArrays(BitSet set, ArrayGrouping grouping) {
        boolean objectArrays = grouping.getArrayKind() == ArrayKind.OBJECT;
        Map<String, Acc> groups = new LinkedHashMap<>();
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
            if (engine.isArray(i) && engine.isObjectArray(i) == objectArrays && engine.arrayLength(i) == 0) {
                add(groups, engine.className(i), i, engine.size[i]);
            }
        }
        return groups(groups, DEFAULT_LIMIT, "no zero-length arrays");
    }

    // ---- retention ----

    /** The name of the field that holds an object, from its first referrer that is no map entry. */
    private String holderName(int node) {
        for (ReferenceEntry e : engine.incoming(node)) {
            String referrer = engine.className((int) e.heapObject().objectId());
            if (!referrer.startsWith("java.lang.ThreadLocal$ThreadLocalMap")) return HeapEngine.groupName(e);
        }
        return "unreferenced ThreadLocal " + engine.displayName(node);
    }

    private HeapGroupData threadLocals(BitSet set) {
        Map<String, Acc> groups = new LinkedHashMap<>();
        for (int t = 0; t < engine.n; t++) {
            if (!engine.isInstanceOf(t, "java.lang.Thread")) continue;
            for (String mapField : new String[]{"threadLocals", "inheritableThreadLocals"}) {
                HeapEngine.Slot map = engine.field(t, mapField);
                if (map == null || map.node < 0) continue;
                HeapEngine.Slot table = engine.field(map.node, "table");
                if (table == null || table.node < 0) continue;
                for (HeapEngine.Slot entry : engine.arraySlots(table.node)) {
                    if (entry.node < 0) continue;
                    HeapEngine.Slot key = engine.field(entry.node, "referent");
                    HeapEngine.Slot value = engine.field(entry.node, "value");
                    if (value == null || value.node < 0 || value.node >= engine.n) continue;
                    String name = key == null || key.node < 0 ? "stale entry (ThreadLocal collected)" : holderName(key.node);
                    BitSet retained = new BitSet();
                    engine.addRetainedSet(value.node, retained);
                    retained.set(value.node);
                    retained.and(set);
                    for (int i = retained.nextSetBit(0); i >= 0; i = retained.nextSetBit(i + 1)) add(groups, name, i, engine.size[i]);
                }
            }
        }
        return groups(groups, DEFAULT_LIMIT, "no objects are held by thread local values");
    }

    private String threadName(Instance thread) {
        if (thread == null) return "unknown thread";
        Integer node = engine.index.get(thread.getInstanceId());
        if (node != null) {
            HeapEngine.Slot name = engine.field(node, "name");
            if (name != null && name.node >= 0) {
                String s = engine.stringValue(name.node);
                if (s != null) return s;
            }
        }
        return "thread @" + Long.toHexString(thread.getInstanceId());
    }

    private HeapGroupData stackReferenced(BitSet set, StackReferenceGrouping grouping) {
        Map<String, Acc> groups = new LinkedHashMap<>();
        Map<String, BitSet> perThread = new HashMap<>();
        for (GCRoot root : engine.heap.getGCRoots()) {
            if (!(root instanceof JavaFrameGCRoot) || root.getInstance() == null) continue;
            JavaFrameGCRoot frame = (JavaFrameGCRoot) root;
            String thread = threadName(frame.getThreadGCRoot() == null ? null : frame.getThreadGCRoot().getInstance());
            if (grouping.getExcludedThreads() != null && grouping.getExcludedThreads().contains(thread)) continue;
            Integer node = engine.index.get(root.getInstance().getInstanceId());
            if (node == null) continue;
            BitSet objects = perThread.computeIfAbsent(thread, k -> new BitSet());
            engine.addRetainedSet(node, objects);
        }
        for (Map.Entry<String, BitSet> e : perThread.entrySet()) {
            BitSet objects = e.getValue();
            objects.and(set);
            for (int i = objects.nextSetBit(0); i >= 0; i = objects.nextSetBit(i + 1)) add(groups, e.getKey(), i, engine.size[i]);
        }
        return groups(groups, DEFAULT_LIMIT, "no objects are referenced from thread stacks");
    }

    private ReferenceType referenceType(int node) {
        for (ReferenceType type : ReferenceType.values()) if (engine.isInstanceOf(node, type.getClassName())) return type;
        return null;
    }

    private HeapGroupData weaklyReferenced(BitSet set, WeakReferenceGrouping grouping) {
        EnumSet<ReferenceType> types = grouping.getReferenceTypes();
        int total = engine.n + engine.nc;
        // strong reachability: the referent field of references of the given types is not followed
        boolean[] strong = new boolean[total];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int v = 0; v < total; v++) {
            if (engine.isRoot[v]) {
                strong[v] = true;
                queue.add(v);
            }
        }
        while (!queue.isEmpty()) {
            int v = queue.poll();
            for (int w : strongTargets(v, types)) {
                if (!strong[w]) {
                    strong[w] = true;
                    queue.add(w);
                }
            }
        }
        Map<String, Acc> groups = new LinkedHashMap<>();
        boolean[] assigned = new boolean[total];
        for (int r = 0; r < engine.n; r++) {
            if (!strong[r]) continue;
            ReferenceType type = referenceType(r);
            if (type == null || !types.contains(type)) continue;
            HeapEngine.Slot referent = engine.field(r, "referent");
            if (referent == null || referent.node < 0 || strong[referent.node] || assigned[referent.node]) continue;
            queue.add(referent.node);
            assigned[referent.node] = true;
            while (!queue.isEmpty()) {
                int v = queue.poll();
                if (v < engine.n && set.get(v)) add(groups, type.name().toLowerCase(), v, engine.size[v]);
                for (int w : engine.out[v]) {
                    if (!strong[w] && !assigned[w]) {
                        assigned[w] = true;
                        queue.add(w);
                    }
                }
            }
        }
        return groups(groups, DEFAULT_LIMIT, "no objects are reachable only through weak, soft, phantom or finalizer references");
    }

    private int[] strongTargets(int node, EnumSet<ReferenceType> types) {
        ReferenceType type = node < engine.n ? referenceType(node) : null;
        if (type == null || !types.contains(type)) return engine.out[node];
        HeapEngine.Slot referent = engine.field(node, "referent");
        if (referent == null || referent.node < 0) return engine.out[node];
        int[] all = engine.out[node];
        int[] result = new int[all.length];
        int k = 0;
        boolean skipped = false;
        for (int t : all) {
            if (t == referent.node && !skipped) {
                skipped = true;
                continue;
            }
            result[k++] = t;
        }
        return java.util.Arrays.copyOf(result, k);
    }

    // ---- classes and class loaders ----

    private HeapGroupData duplicateClasses(BitSet set) {
        Map<String, List<Integer>> byName = new HashMap<>();
        for (int c = 0; c < engine.nc; c++) byName.computeIfAbsent(engine.classes[c].getName(), k -> new ArrayList<>()).add(c);
        Map<String, Acc> groups = new LinkedHashMap<>();
        for (Map.Entry<String, List<Integer>> e : byName.entrySet()) {
            if (e.getValue().size() < 2) continue;
            Acc acc = new Acc();
            acc.count = e.getValue().size();
            for (int c : e.getValue()) {
                for (int i : engine.classObjects[c]) {
                    if (set.get(i)) {
                        acc.objects.set(i);
                        acc.size += engine.size[i];
                    }
                }
            }
            groups.put(e.getKey() + " (" + acc.count + " class loaders)", acc);
        }
        return groups(groups, DEFAULT_LIMIT, "no class is loaded by more than one class loader");
    }

    private String loaderName(JavaClass c) {
        Instance loader = c.getClassLoader();
        if (loader == null) return "bootstrap class loader";
        return loader.getJavaClass().getName() + " @" + Long.toHexString(loader.getInstanceId());
    }

    private HeapGroupData byClassLoader(BitSet set, boolean countClasses) {
        Map<String, Acc> groups = new LinkedHashMap<>();
        for (int c = 0; c < engine.nc; c++) {
            String name = loaderName(engine.classes[c]);
            boolean counted = false;
            for (int i : engine.classObjects[c]) {
                if (!set.get(i)) continue;
                Acc acc = groups.computeIfAbsent(name, k -> new Acc());
                acc.objects.set(i);
                acc.size += engine.size[i];
                if (!countClasses) acc.count++;
                counted = true;
            }
            if (countClasses && (counted || engine.set(0).cardinality() == set.cardinality())) {
                groups.computeIfAbsent(name, k -> new Acc()).count++;
            }
        }
        return groups(groups, DEFAULT_LIMIT, "no classes or instances in the inspected objects");
    }

    private HeapGroupData hashMapDistribution(BitSet set, int limit) {
        Map<String, Acc> groups = new LinkedHashMap<>();
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
            String sizeField;
            if (engine.isInstanceOf(i, "java.util.HashMap")) sizeField = "size";
            else if (engine.isInstanceOf(i, "java.util.Hashtable")) sizeField = "count";
            else if (engine.isInstanceOf(i, "java.util.concurrent.ConcurrentHashMap")) sizeField = "baseCount";
            else continue;
            HeapEngine.Slot table = engine.field(i, "table");
            HeapEngine.Slot size = engine.field(i, sizeField);
            if (table == null || table.node < 0 || size == null) continue;
            long entries = Long.parseLong(size.primitive);
            List<HeapEngine.Slot> buckets = engine.arraySlots(table.node);
            if (entries <= 0 || buckets.isEmpty()) continue;
            int occupied = 0;
            for (HeapEngine.Slot b : buckets) if (b.node >= 0) occupied++;
            long expected = Math.min(entries, buckets.size());
            int percent = (int) Math.min(100, occupied * 100 / expected);
            int bucket = Math.min(90, percent / 10 * 10);
            add(groups, bucket + "-" + (bucket == 90 ? 100 : bucket + 9) + "% of the possible buckets occupied", i, engine.size[i]);
        }
        return groups(groups, limit, "no non-empty hash maps");
    }

    // ---- script ----

    private HeapGroupData script(BitSet set, ScriptGrouping grouping) {
        Map<String, Acc> groups = new LinkedHashMap<>();
        ScriptContext context = new ScriptContext.Simple();
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
            pending.check();
            String key;
            try {
                key = grouping.getScript().group(context, new HeapObjectView(engine, i));
            } catch (Throwable t) {
                return new HeapGroupData(new ArrayList<>(), false, null, HeapRequests.exceptionText(t));
            }
            if (key != null) add(groups, key, i, engine.size[i]);
        }
        return groups(groups, DEFAULT_LIMIT, "the groupScript returned null for every object");
    }
}
