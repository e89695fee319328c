// Stand-in for the profiler host's heap engine (the host can't be had): answers the heap requests of
// DataProvider.request from the HeapEngine of the snapshot's heap dump.
package com.zendeno.core.analysis.heap;

import com.zendeno.agent.collections.ints.IntCollection;
import com.zendeno.api.agent.ScriptContext;
import com.zendeno.core.comm.RequestType;
import com.zendeno.core.comm.data.HeapDumpBiggestObjectsData;
import com.zendeno.core.comm.data.HeapDumpClasses;
import com.zendeno.core.comm.data.HeapDumpDeepSizeSetData;
import com.zendeno.core.comm.data.HeapDumpDominatorChainData;
import com.zendeno.core.comm.data.HeapDumpHeapItemData;
import com.zendeno.core.comm.data.HeapDumpPathToRootData;
import com.zendeno.core.comm.data.HeapDumpSingleHeapItemData;
import com.zendeno.core.comm.data.HeapDumpSingleReferences;
import com.zendeno.core.comm.data.HeapDumpStringData;
import com.zendeno.core.comm.data.HeapObjectData;
import com.zendeno.core.comm.data.mergedrefs.MergedReferences;
import com.zendeno.core.comm.heap.FilterOperator;
import com.zendeno.core.comm.heap.filter.FilterCriteria;
import com.zendeno.core.comm.request.heap.BiggestObjectsRequest;
import com.zendeno.core.comm.request.heap.ClassQueryRequest;
import com.zendeno.core.comm.request.heap.DeepSizeSetRequest;
import com.zendeno.core.comm.request.heap.GenerationSetRequest;
import com.zendeno.core.comm.request.heap.HeapClassesRequest;
import com.zendeno.core.comm.request.heap.HeapItemQueryRequest;
import com.zendeno.core.comm.request.heap.ObjectSetRequest;
import com.zendeno.core.comm.request.heap.grouping.HeapGrouping;
import com.zendeno.core.comm.requests.heap.MergedReferencesRequest;
import com.zendeno.core.comm.requests.heap.ObjectIdRequest;
import com.zendeno.core.comm.requests.heap.ObjectIdSetRequest;
import com.zendeno.core.comm.requests.heap.ObjectReferencesRequest;
import com.zendeno.core.comm.requests.heap.PathToRootRequest;
import com.zendeno.core.heap.FieldPathStep;
import com.zendeno.core.heap.ValueKind;
import com.zendeno.core.model.ClassDescriptor;
import com.zendeno.core.model.ClassDescriptorRef;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.TreeNode;
import tools.jackson.databind.JsonNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class HeapRequests {
    private static final int MAX_DOMINATORS = 100;

    private final HeapEngine engine;
    private final JsonNode snapshotJson;
    private volatile PendingRequest pending = new PendingRequest();

    private HeapRequests(HeapEngine engine, JsonNode snapshotJson) {
        this.engine = engine;
        this.snapshotJson = snapshotJson;
    }

    private static final Map<HeapEngine, HeapRequests> HANDLERS = Collections.synchronizedMap(new HashMap<>());

    /** The request handler of a heap dump; [snapshotJson] is the snapshot.json of a .jps (heap mark). */
    public static HeapRequests of(org.netbeans.lib.profiler.heap.Heap heap, JsonNode snapshotJson) {
        HeapEngine engine = HeapEngine.of(heap);
        synchronized (HANDLERS) {
            return HANDLERS.computeIfAbsent(engine, e -> new HeapRequests(e, snapshotJson));
        }
    }

    public HeapEngine engine() { return engine; }

    /** The request being answered (or the last one), for cancelling it. */
    public PendingRequest getPendingRequest() { return pending; }

    public Object handle(RequestType type, Object request) {
        pending = new PendingRequest();
        switch (type) {
            case HEAP_DUMP_SET:
                return objectSet(request);
            case FILTER_HEAP_OBJECTS:
                return filter((FilterCriteria) request);
            case HEAP_DUMP_CLASSES:
                return classes(engine.set(((HeapClassesRequest) request).set));
            case HEAP_DUMP_BIGGEST_OBJECTS:
                return biggestObjects(engine.set(((BiggestObjectsRequest) request).set));
            case HEAP_DUMP_DEEP_SIZE_SET:
                return deepSize(engine.set(((DeepSizeSetRequest) request).set));
            case HEAP_DUMP_HEAP_ITEMS:
                return heapItems((HeapItemQueryRequest) request);
            case INCOMING_REFERENCES:
            case OUTGOING_REFERENCES:
                return references((ObjectReferencesRequest) request, type == RequestType.OUTGOING_REFERENCES);
            case MERGED_REFERRERS:
            case MERGED_REFERENCES:
                return mergedReferences((MergedReferencesRequest) request, type == RequestType.MERGED_REFERENCES);
            case PATH_TO_ROOT:
                return pathToRoot((PathToRootRequest) request);
            case DOMINATOR_CHAIN:
                return dominatorChain(engine.checkNode(((ObjectIdRequest) request).objectId));
            case OBJECT_STRING:
                return new HeapDumpStringData(engine.stringValue(engine.checkNode(((ObjectIdRequest) request).objectId)));
            case SINGLE_HEAP_ITEM:
                return singleItem(engine.checkNode(((ObjectIdRequest) request).objectId));
            case HEAP_GROUPING:
                return new HeapGroupings(engine, pending).group((HeapGrouping) request);
            default:
                throw new UnsupportedOperationException("request " + type + " is not a heap request");
        }
    }

    /** The statistics of the whole heap (set 0). */
    public HeapObjectData wholeHeap() {
        return result(engine.set(0), null);
    }

    HeapObjectData result(BitSet set, String exceptionText) {
        int id = engine.register(set);
        return new HeapObjectData(id, set.cardinality(), engine.shallowSize(set), engine.classesWithInstances(set), exceptionText);
    }

    // ---- object sets ----

    private Object objectSet(Object request) {
        if (request instanceof ClassQueryRequest) {
            ClassQueryRequest r = (ClassQueryRequest) request;
            BitSet base = engine.set(r.baseSet);
            BitSet result = new BitSet(engine.n);
            for (ClassDescriptorRef ref : r.classes) {
                int ci = ref.getDescriptor().getInternalName();
                if (ci < 0 || ci >= engine.nc || engine.descriptors[ci] != ref.getDescriptor()) continue;
                for (int node : engine.classObjects[ci]) if (base.get(node)) result.set(node);
            }
            return result(result, null);
        }
        if (request instanceof GenerationSetRequest) {
            GenerationSetRequest r = (GenerationSetRequest) request;
            Set<Long> marked = heapMark();
            BitSet result = engine.set(r.baseSet);
            for (int i = result.nextSetBit(0); i >= 0; i = result.nextSetBit(i + 1)) {
                if (marked.contains(engine.ids[i]) == r.newObjects) result.clear(i);
            }
            return result(result, null);
        }
        if (request instanceof ObjectSetRequest) {
            ObjectSetRequest r = (ObjectSetRequest) request;
            BitSet base = engine.set(r.baseSet);
            BitSet result = new BitSet(engine.n);
            IntCollection objects = r.objects;
            for (int k = 0; k < objects.size(); k++) engine.addRetainedSet(engine.checkNode(objects.get(k)), result);
            result.and(base);
            return result(result, null);
        }
        if (request instanceof ObjectIdSetRequest) {
            ObjectIdSetRequest r = (ObjectIdSetRequest) request;
            BitSet base = engine.set(r.baseSet);
            BitSet result = new BitSet(engine.n);
            for (long id : r.ids.toArray()) {
                int node = engine.checkNode(id);
                if (node < engine.n && base.get(node)) result.set(node);
            }
            return result(result, null);
        }
        if (request instanceof FilterCriteria) {
            return filter((FilterCriteria) request);
        }
        throw new IllegalArgumentException("not an object set request: " + request);
    }

    /** The HPROF ids of the objects that existed at the heap mark ("heapMark": {"markedObjectIds": [...]}). */
    private Set<Long> heapMark() {
        JsonNode ids = snapshotJson == null ? null : snapshotJson.path("heapMark").path("markedObjectIds");
        if (ids == null || !ids.isArray()) {
            throw new IllegalStateException("this heap dump has no heap mark");
        }
        Set<Long> result = new HashSet<>();
        for (JsonNode id : ids) result.add(id.asLong());
        return result;
    }

    // ---- filters ----

    private HeapObjectData filter(FilterCriteria criteria) {
        BitSet base = engine.set(criteria.baseSet);
        BitSet result = new BitSet(engine.n);
        ScriptContext context = new ScriptContext.Simple();
        Pattern pattern = criteria.operator == FilterOperator.REGEXP
                ? Pattern.compile(criteria.value, criteria.ignoreCase ? Pattern.CASE_INSENSITIVE : 0) : null;
        for (int i = base.nextSetBit(0); i >= 0; i = base.nextSetBit(i + 1)) {
            pending.check();
            List<HeapEngine.Slot> ends = walk(i, criteria.path);
            boolean match = false;
            for (HeapEngine.Slot end : ends) {
                if (criteria.kind == FilterCriteria.Kind.SCRIPT) {
                    if (end == null || !end.isObject() || end.node < 0) continue;
                    try {
                        match = criteria.script.accept(context, new HeapObjectView(engine, end.node));
                    } catch (Throwable t) {
                        return result(result, exceptionText(t));
                    }
                } else {
                    match = matches(criteria, end, pattern);
                }
                if (match) break;
            }
            if (match) result.set(i);
        }
        return result(result, null);
    }

    /** The values at the end of a field path from an object; a null on the way ends in a null slot. */
    List<HeapEngine.Slot> walk(int node, List<FieldPathStep> path) {
        List<HeapEngine.Slot> current = new ArrayList<>();
        current.add(new HeapEngine.Slot("", "object", node, null));
        if (path == null) return current;
        for (FieldPathStep step : path) {
            List<HeapEngine.Slot> next = new ArrayList<>();
            for (HeapEngine.Slot slot : current) {
                if (slot == null || !slot.isObject() || slot.node < 0) {
                    next.add(null);
                    continue;
                }
                if (step.getKind() == ValueKind.ARRAY_ELEMENTS) {
                    next.addAll(engine.arraySlots(slot.node));
                } else {
                    HeapEngine.Slot value = engine.field(slot.node, step.getName());
                    if (value != null) next.add(value);
                }
            }
            current = next;
        }
        return current;
    }

    private boolean matches(FilterCriteria criteria, HeapEngine.Slot end, Pattern pattern) {
        boolean isNull = end == null || (end.isObject() && end.node < 0);
        switch (criteria.kind) {
            case NULL:
                return criteria.operator == FilterOperator.IS_NULL ? isNull : !isNull;
            case STRING: {
                if (isNull || !end.isObject()) return false;
                String s = engine.stringValue(end.node);
                if (s == null) return false;
                String value = criteria.value;
                if (criteria.ignoreCase && criteria.operator != FilterOperator.REGEXP) {
                    s = s.toLowerCase(Locale.ROOT);
                    value = value.toLowerCase(Locale.ROOT);
                }
                switch (criteria.operator) {
                    case CONTAINS: return s.contains(value);
                    case STARTS_WITH: return s.startsWith(value);
                    case ENDS_WITH: return s.endsWith(value);
                    case EQUALS: return s.equals(value);
                    case REGEXP: return pattern.matcher(s).find();
                    default: return false;
                }
            }
            case RANGE: {
                if (isNull || end.isObject()) return false;
                Object v = parsePrimitive(end.type, end.primitive);
                return compare(v, criteria.from) >= 0 && compare(v, criteria.to) <= 0;
            }
            default:
                return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object value, Object bound) {
        if (bound == null) return 0;
        if (value instanceof Boolean || bound instanceof Boolean) {
            return Boolean.compare(Boolean.parseBoolean(String.valueOf(value)), Boolean.parseBoolean(String.valueOf(bound)));
        }
        if (value instanceof Character || bound instanceof Character) {
            return Character.compare(String.valueOf(value).charAt(0), String.valueOf(bound).charAt(0));
        }
        if (value instanceof Double || value instanceof Float || bound instanceof Double || bound instanceof Float) {
            return Double.compare(((Number) value).doubleValue(), ((Number) bound).doubleValue());
        }
        return Long.compare(((Number) value).longValue(), ((Number) bound).longValue());
    }

    /** A primitive value of the dump as its boxed Java value. */
    static Object parsePrimitive(String type, String text) {
        if (text == null) return null;
        switch (type) {
            case "boolean": return Boolean.parseBoolean(text);
            case "byte": return Byte.parseByte(text);
            case "char": return text.isEmpty() ? '\0' : text.charAt(0);
            case "short": return Short.parseShort(text);
            case "int": return Integer.parseInt(text);
            case "long": return Long.parseLong(text);
            case "float": return Float.parseFloat(text);
            case "double": return Double.parseDouble(text);
            default: return text;
        }
    }

    /** The exception a script threw, with the script lines of its stack trace. */
    static String exceptionText(Throwable t) {
        StringBuilder sb = new StringBuilder(t.toString());
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().startsWith("com.zendeno.scripts.generated.")) {
                sb.append("\n\tat script line ").append(Math.max(1, e.getLineNumber() - 1));
            }
        }
        return sb.toString();
    }

    // ---- classes, biggest objects, sizes, items ----

    private HeapDumpClasses classes(BitSet set) {
        long[] counts = new long[engine.nc];
        long[] sizes = new long[engine.nc];
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
            int c = engine.cls[i];
            if (c < 0) continue;
            counts[c]++;
            sizes[c] += engine.size[i];
        }
        List<ClassDescriptorRef> result = new ArrayList<>();
        for (int c = 0; c < engine.nc; c++) {
            if (counts[c] > 0) result.add(new ClassDescriptorRef(engine.descriptors[c], counts[c], sizes[c]));
        }
        return new HeapDumpClasses(result);
    }

    /** The objects of the set that no other object of the set dominates, biggest retained size first. */
    private HeapDumpBiggestObjectsData biggestObjects(BitSet set) {
        List<HeapDumpBiggestObjectsData.Entry> result = new ArrayList<>();
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
            pending.check();
            boolean top = true;
            for (int d = engine.idom[i]; d >= 0 && d < engine.n; d = engine.idom[d]) {
                if (set.get(d)) {
                    top = false;
                    break;
                }
                if (engine.idom[d] == d) break;
            }
            if (top) {
                result.add(new HeapDumpBiggestObjectsData.Entry(i, engine.className(i), engine.retainedSize(i), engine.size[i]));
            }
        }
        result.sort(Comparator.comparingLong(HeapDumpBiggestObjectsData.Entry::getRetainedSize).reversed());
        return new HeapDumpBiggestObjectsData(result);
    }

    /** Retained: what becomes unreachable without the set; deep: everything reachable from the set. */
    private HeapDumpDeepSizeSetData deepSize(BitSet set) {
        try {
            boolean[] reached = new boolean[engine.n + engine.nc];
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            for (int v = 0; v < engine.n + engine.nc; v++) {
                if (engine.isRoot[v] && !(v < engine.n && set.get(v))) {
                    reached[v] = true;
                    queue.add(v);
                }
            }
            while (!queue.isEmpty()) {
                int v = queue.poll();
                for (int w : engine.out[v]) {
                    if (!reached[w] && !(w < engine.n && set.get(w))) {
                        reached[w] = true;
                        queue.add(w);
                    }
                }
            }
            // objects no root reaches at all are freed with the set only when the set reaches them
            boolean[] deep = new boolean[engine.n + engine.nc];
            for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
                deep[i] = true;
                queue.add(i);
            }
            while (!queue.isEmpty()) {
                int v = queue.poll();
                for (int w : engine.out[v]) {
                    if (!deep[w]) {
                        deep[w] = true;
                        queue.add(w);
                    }
                }
            }
            long retainedSize = 0;
            long deepSize = 0;
            for (int i = 0; i < engine.n; i++) {
                if (deep[i]) {
                    deepSize += engine.size[i];
                    if (!reached[i]) retainedSize += engine.size[i];
                }
            }
            return new HeapDumpDeepSizeSetData(retainedSize, deepSize, false);
        } catch (OutOfMemoryError e) {
            return new HeapDumpDeepSizeSetData(0, 0, true);
        }
    }

    private HeapDumpHeapItemData heapItems(HeapItemQueryRequest request) {
        BitSet set = engine.set(request.set);
        List<Integer> nodes = new ArrayList<>();
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) nodes.add(i);
        nodes.sort(Comparator.comparingLong((Integer i) -> engine.retainedSize(i)).reversed().thenComparing(i -> i));
        List<HeapDumpHeapItemData.Item> items = new ArrayList<>();
        for (int k = 0; k < Math.min(request.limit, nodes.size()); k++) {
            int i = nodes.get(k);
            items.add(new HeapDumpHeapItemData.Item(i, engine.classOf(i), engine.displayName(i), engine.size[i], engine.retainedSize(i)));
        }
        return new HeapDumpHeapItemData(items);
    }

    // ---- references ----

    private HeapDumpSingleReferences references(ObjectReferencesRequest request, boolean outgoing) {
        int node = engine.checkNode(request.objectId);
        List<ReferenceEntry> all = outgoing ? engine.outgoing(node) : engine.incoming(node);
        int start = Math.max(0, request.start);
        int end = (int) Math.min((long) start + Math.max(0, request.limit), all.size());
        List<ReferenceEntry> page = start >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(start, end));
        return new HeapDumpSingleReferences(page, end < all.size());
    }

    private MergedReferences mergedReferences(MergedReferencesRequest request, boolean outgoing) {
        BitSet set = engine.set(request.set);
        Map<String, ClassDescriptor> classes = new HashMap<>();
        Map<String, Set<Integer>> referenced = new LinkedHashMap<>();
        Map<String, Set<Integer>> referring = new LinkedHashMap<>();
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
            pending.check();
            List<ReferenceEntry> entries = outgoing ? engine.outgoing(i) : engine.incoming(i);
            for (ReferenceEntry entry : entries) {
                int other = (int) entry.heapObject().objectId();
                String key;
                if (request.groupByClass) {
                    key = engine.className(other);
                    classes.put(key, entry.heapObject().classDescriptor());
                } else {
                    key = HeapEngine.groupName(entry);
                }
                int referencedNode = outgoing ? other : i;
                int referringNode = outgoing ? i : other;
                referenced.computeIfAbsent(key, k -> new HashSet<>()).add(referencedNode);
                referring.computeIfAbsent(key, k -> new HashSet<>()).add(referringNode);
            }
        }
        List<MergedReferences.Entry> result = new ArrayList<>();
        for (String key : referenced.keySet()) {
            result.add(new MergedReferences.Entry(request.groupByClass ? classes.get(key) : null, key,
                    referenced.get(key).size(), referring.get(key).size()));
        }
        return new MergedReferences(result);
    }

    /** Breadth-first search over the referrers: the shortest paths to up to maxPaths GC roots. */
    private HeapDumpPathToRootData pathToRoot(PathToRootRequest request) {
        int target = engine.checkNode(request.objectId);
        TreeNode<ReferenceEntry> start = new TreeNode<>(
                new ReferenceEntry(engine.ref(target), engine.ref(target), new ReferenceEntry.Link(null, ""), -1, -1), null);
        if (engine.isRoot[target]) return new HeapDumpPathToRootData(start);
        Map<Integer, Integer> towardsTarget = new HashMap<>();
        towardsTarget.put(target, -1);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(target);
        List<Integer> roots = new ArrayList<>();
        while (!queue.isEmpty() && roots.size() < request.maxPaths) {
            int v = queue.poll();
            for (int p = engine.inStart[v]; p < engine.inStart[v + 1]; p++) {
                int u = engine.inList[p];
                if (towardsTarget.containsKey(u)) continue;
                towardsTarget.put(u, v);
                if (engine.isRoot[u]) {
                    roots.add(u);
                    if (roots.size() >= request.maxPaths) break;
                } else {
                    queue.add(u);
                }
            }
        }
        if (roots.isEmpty()) return new HeapDumpPathToRootData(null);
        Map<Integer, TreeNode<ReferenceEntry>> nodes = new HashMap<>();
        nodes.put(target, start);
        for (int root : roots) {
            List<Integer> chain = new ArrayList<>();
            for (int v = root; v != -1; v = towardsTarget.get(v)) chain.add(v);
            Collections.reverse(chain); // target first
            for (int k = 1; k < chain.size(); k++) {
                int v = chain.get(k);
                int child = chain.get(k - 1);
                if (nodes.containsKey(v)) continue;
                List<ReferenceEntry> links = engine.links(v, child, true);
                ReferenceEntry entry = links.isEmpty()
                        ? new ReferenceEntry(engine.ref(v), engine.ref(child), new ReferenceEntry.Link(ValueKind.FIELD, ""), -1, -1)
                        : links.get(0);
                nodes.put(v, new TreeNode<>(entry, nodes.get(child)));
            }
        }
        return new HeapDumpPathToRootData(start);
    }

    private HeapDumpDominatorChainData dominatorChain(int node) {
        List<HeapDumpDominatorChainData.Dominator> chain = new ArrayList<>();
        for (int d = engine.idom[node]; d >= 0 && d != engine.rootNode; d = engine.idom[d]) {
            if (d < engine.n) {
                chain.add(new HeapDumpDominatorChainData.Dominator(engine.classOf(d), engine.size[d], engine.retainedSize(d)));
            }
            if (engine.idom[d] == d) break;
        }
        Collections.reverse(chain);
        boolean truncated = chain.size() > MAX_DOMINATORS;
        return new HeapDumpDominatorChainData(truncated ? new ArrayList<>(chain.subList(0, MAX_DOMINATORS)) : chain, truncated);
    }

    private HeapDumpSingleHeapItemData singleItem(int node) {
        List<Object> values = new ArrayList<>();
        if (node >= engine.n) return new HeapDumpSingleHeapItemData(null);
        if (engine.isArray(node)) {
            for (HeapEngine.Slot s : engine.arraySlots(node)) values.add(slotText(s));
        } else {
            for (HeapEngine.Slot s : engine.fieldSlots(node)) values.add(s.name + "=" + slotText(s));
        }
        return new HeapDumpSingleHeapItemData(values);
    }

    private String slotText(HeapEngine.Slot s) {
        if (!s.isObject()) return s.primitive;
        if (s.node < 0) return "null";
        return engine.className(s.node) + " " + engine.displayName(s.node);
    }
}
