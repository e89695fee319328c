// Stand-in for the profiler host's heap engine (the host can't be had): an index over the HPROF
// heap dump read by the hprof-heap library. Every object gets a dense index (its object id in all
// heap requests), every class a class node (index n + class index) holding its static references.
// GC roots and class nodes are the roots; retained sizes come from the dominator tree of this graph
// (Cooper/Harvey/Kennedy). Object sets are bit sets registered under int ids, 0 = the whole heap.
package com.zendeno.core.analysis.heap;

import com.zendeno.core.comm.data.HeapDumpData;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.ValueKind;
import com.zendeno.core.model.ClassDescriptor;
import com.zendeno.core.model.ObjectInfo;
import com.zendeno.core.model.ReferenceEntry;
import org.netbeans.lib.profiler.heap.Field;
import org.netbeans.lib.profiler.heap.FieldValue;
import org.netbeans.lib.profiler.heap.GCRoot;
import org.netbeans.lib.profiler.heap.Heap;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.JavaClass;
import org.netbeans.lib.profiler.heap.ObjectArrayInstance;
import org.netbeans.lib.profiler.heap.ObjectFieldValue;
import org.netbeans.lib.profiler.heap.PrimitiveArrayInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class HeapEngine implements HeapDumpData {
    private static final Map<Heap, HeapEngine> ENGINES = Collections.synchronizedMap(new IdentityHashMap<>());

    /** The engine of a heap dump, built on first use. */
    public static HeapEngine of(Heap heap) {
        if (heap == null) throw new IllegalStateException("the snapshot holds no heap dump");
        synchronized (ENGINES) {
            return ENGINES.computeIfAbsent(heap, HeapEngine::new);
        }
    }

    final Heap heap;
    final int n;
    final int nc;
    final int rootNode;
    final long[] ids;
    final int[] cls;
    final long[] size;
    final HashMap<Long, Integer> index = new HashMap<>();
    final JavaClass[] classes;
    final HeapClass[] descriptors;
    final HashMap<Long, Integer> classIndex = new HashMap<>();
    final int[][] classObjects;
    final int[][] out;
    final int[] inStart;
    final int[] inList;
    final boolean[] isRoot;
    final int[] idom;
    final long[] retained;
    private int[] domChildStart;
    private int[] domChildList;
    private final List<BitSet> sets = new ArrayList<>();
    private final HeapClass classClass;

    private HeapEngine(Heap heap) {
        this.heap = heap;
        List<JavaClass> all = heap.getAllClasses();
        nc = all.size();
        classes = all.toArray(new JavaClass[0]);
        descriptors = new HeapClass[nc];
        for (int i = 0; i < nc; i++) {
            classIndex.put(classes[i].getJavaClassId(), i);
            descriptors[i] = new HeapClass(this, i, classes[i]);
        }
        // pass 1: objects, their classes, sizes and outgoing references as HPROF ids
        long[] idList = new long[1024];
        int[] clsList = new int[1024];
        long[] sizeList = new long[1024];
        List<long[]> refIds = new ArrayList<>();
        int count = 0;
        for (Instance instance : heap.getAllInstances()) {
            if (count == idList.length) {
                idList = Arrays.copyOf(idList, count * 2);
                clsList = Arrays.copyOf(clsList, count * 2);
                sizeList = Arrays.copyOf(sizeList, count * 2);
            }
            idList[count] = instance.getInstanceId();
            Integer ci = classIndex.get(instance.getJavaClass().getJavaClassId());
            clsList[count] = ci == null ? -1 : ci;
            sizeList[count] = instance.getSize();
            refIds.add(referencedIds(instance));
            index.put(instance.getInstanceId(), count);
            count++;
        }
        n = count;
        ids = Arrays.copyOf(idList, n);
        cls = Arrays.copyOf(clsList, n);
        size = Arrays.copyOf(sizeList, n);
        rootNode = n + nc;
        out = new int[n + nc][];
        for (int i = 0; i < n; i++) out[i] = toNodes(refIds.get(i));
        for (int c = 0; c < nc; c++) {
            List<Long> statics = new ArrayList<>();
            for (Object v : classes[c].getStaticFieldValues()) {
                if (v instanceof ObjectFieldValue && ((ObjectFieldValue) v).getInstanceId() != 0) {
                    statics.add(((ObjectFieldValue) v).getInstanceId());
                }
            }
            Instance loader = classes[c].getClassLoader();
            if (loader != null) statics.add(loader.getInstanceId());
            long[] a = new long[statics.size()];
            for (int k = 0; k < a.length; k++) a[k] = statics.get(k);
            out[n + c] = toNodes(a);
        }
        int[][] perClass = new int[nc][];
        int[] perClassCount = new int[nc];
        for (int i = 0; i < n; i++) if (cls[i] >= 0) perClassCount[cls[i]]++;
        for (int c = 0; c < nc; c++) perClass[c] = new int[perClassCount[c]];
        Arrays.fill(perClassCount, 0);
        for (int i = 0; i < n; i++) if (cls[i] >= 0) perClass[cls[i]][perClassCount[cls[i]]++] = i;
        classObjects = perClass;
        // reverse graph (CSR)
        int total = n + nc;
        inStart = new int[total + 1];
        for (int[] targets : out) for (int t : targets) inStart[t + 1]++;
        for (int i = 0; i < total; i++) inStart[i + 1] += inStart[i];
        inList = new int[inStart[total]];
        int[] fill = Arrays.copyOf(inStart, total);
        for (int s = 0; s < total; s++) for (int t : out[s]) inList[fill[t]++] = s;
        // roots: GC roots and all class nodes
        isRoot = new boolean[total];
        for (int c = 0; c < nc; c++) isRoot[n + c] = true;
        for (GCRoot root : heap.getGCRoots()) {
            Instance instance = root.getInstance();
            if (instance == null) continue;
            int node = node(instance.getInstanceId());
            if (node >= 0) isRoot[node] = true;
        }
        idom = new int[total + 1];
        retained = new long[total + 1];
        computeDominators();
        sets.add(allObjects());
        classClass = findClass("java.lang.Class");
    }

    private long[] referencedIds(Instance instance) {
        if (instance instanceof ObjectArrayInstance) {
            List<Long> values = ((ObjectArrayInstance) instance).getValueIDs();
            long[] result = new long[values.size()];
            int k = 0;
            for (Long v : values) if (v != null && v != 0) result[k++] = v;
            return Arrays.copyOf(result, k);
        }
        if (instance instanceof PrimitiveArrayInstance) return new long[0];
        List<FieldValue> values = instance.getFieldValues();
        long[] result = new long[values.size()];
        int k = 0;
        for (FieldValue v : values) {
            if (v instanceof ObjectFieldValue && ((ObjectFieldValue) v).getInstanceId() != 0) {
                result[k++] = ((ObjectFieldValue) v).getInstanceId();
            }
        }
        return Arrays.copyOf(result, k);
    }

    private int[] toNodes(long[] hprofIds) {
        int[] result = new int[hprofIds.length];
        int k = 0;
        for (long id : hprofIds) {
            int node = node(id);
            if (node >= 0) result[k++] = node;
        }
        return Arrays.copyOf(result, k);
    }

    /** The node of an HPROF id: an object index, a class node, or -1. */
    int node(long hprofId) {
        Integer i = index.get(hprofId);
        if (i != null) return i;
        Integer c = classIndex.get(hprofId);
        return c != null ? n + c : -1;
    }

    private void computeDominators() {
        int total = n + nc;
        int r = rootNode;
        int[] post = new int[total + 1];
        Arrays.fill(post, -1);
        int[] order = new int[total + 1]; // nodes by postorder number
        boolean[] fromRoot = new boolean[total];
        int[] stack = new int[total + 1];
        int[] edge = new int[total + 1];
        boolean[] seen = new boolean[total + 1];
        int counter = 0;
        // DFS from the virtual root over the roots, then over anything left unreached
        for (int pass = 0; pass < 2; pass++) {
            for (int start = 0; start < total; start++) {
                if (seen[start]) continue;
                if (pass == 0 && !isRoot[start]) continue;
                fromRoot[start] = true;
                int sp = 0;
                stack[sp] = start;
                edge[sp] = 0;
                seen[start] = true;
                while (sp >= 0) {
                    int v = stack[sp];
                    if (edge[sp] < out[v].length) {
                        int w = out[v][edge[sp]++];
                        if (!seen[w]) {
                            seen[w] = true;
                            sp++;
                            stack[sp] = w;
                            edge[sp] = 0;
                        }
                    } else {
                        post[v] = counter;
                        order[counter++] = v;
                        sp--;
                    }
                }
            }
        }
        post[r] = counter;
        order[counter] = r;
        Arrays.fill(idom, -1);
        idom[r] = r;
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int k = counter - 1; k >= 0; k--) {
                int v = order[k];
                int newIdom = fromRoot[v] ? r : -1;
                for (int p = inStart[v]; p < inStart[v + 1]; p++) {
                    int u = inList[p];
                    if (idom[u] == -1) continue;
                    newIdom = newIdom == -1 ? u : intersect(u, newIdom, post);
                }
                if (newIdom != -1 && idom[v] != newIdom) {
                    idom[v] = newIdom;
                    changed = true;
                }
            }
        }
        for (int v = 0; v < n; v++) retained[v] = size[v];
        for (int k = 0; k < counter; k++) {
            int v = order[k];
            if (idom[v] >= 0 && idom[v] != v) retained[idom[v]] += retained[v];
        }
    }

    private int intersect(int a, int b, int[] post) {
        while (a != b) {
            while (post[a] < post[b]) a = idom[a];
            while (post[b] < post[a]) b = idom[b];
        }
        return a;
    }

    /** Dominator tree children of a node. */
    synchronized int[] dominated(int node) {
        if (domChildStart == null) {
            int total = n + nc + 1;
            int[] start = new int[total + 1];
            for (int v = 0; v < total - 1; v++) if (idom[v] >= 0) start[idom[v] + 1]++;
            for (int i = 0; i < total; i++) start[i + 1] += start[i];
            int[] list = new int[start[total]];
            int[] fill = Arrays.copyOf(start, total);
            for (int v = 0; v < total - 1; v++) if (idom[v] >= 0) list[fill[idom[v]]++] = v;
            domChildStart = start;
            domChildList = list;
        }
        return Arrays.copyOfRange(domChildList, domChildStart[node], domChildStart[node + 1]);
    }

    /** Adds the objects [node] retains (its dominator subtree, itself included) to [result]. */
    void addRetainedSet(int node, BitSet result) {
        ArrayList<Integer> todo = new ArrayList<>();
        todo.add(node);
        while (!todo.isEmpty()) {
            int v = todo.remove(todo.size() - 1);
            if (v < n) result.set(v);
            for (int c : dominated(v)) todo.add(c);
        }
    }

    // ---- object sets ----

    BitSet allObjects() {
        BitSet all = new BitSet(n);
        all.set(0, n);
        return all;
    }

    /** A copy of the objects of set [id]. */
    public synchronized BitSet set(int id) {
        if (id < 0 || id >= sets.size()) throw new IllegalArgumentException("unknown object set " + id);
        return (BitSet) sets.get(id).clone();
    }

    /** Registers a set and returns its id. */
    public synchronized int register(BitSet set) {
        sets.add(set);
        return sets.size() - 1;
    }

    public long shallowSize(BitSet set) {
        long total = 0;
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) total += size[i];
        return total;
    }

    public int classesWithInstances(BitSet set) {
        BitSet found = new BitSet(nc);
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) if (cls[i] >= 0) found.set(cls[i]);
        return found.cardinality();
    }

    // ---- objects ----

    public int objectCount() { return n; }

    Instance instance(int node) {
        return node < n ? heap.getInstanceByID(ids[node]) : null;
    }

    /** Checks an object id given by a request. */
    int checkNode(long id) {
        if (id < 0 || id >= n + nc) throw new IllegalArgumentException("unknown object id " + id);
        return (int) id;
    }

    public HeapClass classOf(int node) {
        if (node >= n) return classClass;
        return cls[node] >= 0 ? descriptors[cls[node]] : null;
    }

    public String className(int node) {
        if (node >= n) return "java.lang.Class";
        return cls[node] >= 0 ? classes[cls[node]].getName() : "unknown";
    }

    long shallow(int node) { return node < n ? size[node] : 0; }

    public long retainedSize(int node) { return retained[node]; }

    /** The HPROF object id and the shallow size of an object (allocation sites are keyed by HPROF id). */
    public long objectId(int node) { return ids[node]; }
    public long shallowSizeOf(int node) { return shallow(node); }

    HeapClass findClass(String name) {
        for (HeapClass c : descriptors) if (c.getName().equals(name)) return c;
        return null;
    }

    /** True when the class of [node] is or extends [className]. */
    boolean isInstanceOf(int node, String className) {
        if (node >= n || cls[node] < 0) return false;
        for (JavaClass c = classes[cls[node]]; c != null; c = c.getSuperClass()) {
            if (c.getName().equals(className)) return true;
        }
        return false;
    }

    /** A short display name: the value of a string, the length of an array, else the HPROF id. */
    public String displayName(int node) {
        if (node >= n) return "class " + classes[node - n].getName();
        String s = stringValue(node);
        if (s != null) return "\"" + (s.length() > 80 ? s.substring(0, 80) + "..." : s) + "\"";
        Instance instance = instance(node);
        if (instance instanceof ObjectArrayInstance) return "length " + ((ObjectArrayInstance) instance).getLength();
        if (instance instanceof PrimitiveArrayInstance) return "length " + ((PrimitiveArrayInstance) instance).getLength();
        return "@" + Long.toHexString(ids[node]);
    }

    public ReferenceEntry.ObjectRef ref(int node) {
        return new ReferenceEntry.ObjectRef(node, classOf(node), displayName(node), shallow(node));
    }

    /** The value of a java.lang.String object, null for other objects. */
    public String stringValue(int node) {
        if (node >= n || !"java.lang.String".equals(className(node))) return null;
        Instance s = instance(node);
        Object value = s.getValueOfField("value");
        if (!(value instanceof PrimitiveArrayInstance)) return null;
        List<?> elements = ((PrimitiveArrayInstance) value).getValues();
        String arrayClass = ((PrimitiveArrayInstance) value).getJavaClass().getName();
        StringBuilder sb = new StringBuilder(elements.size());
        if (arrayClass.equals("char[]")) {
            for (Object e : elements) sb.append(String.valueOf(e).charAt(0));
            return sb.toString();
        }
        Object coder = s.getValueOfField("coder");
        boolean utf16 = coder != null && !"0".equals(String.valueOf(coder));
        if (!utf16) {
            for (Object e : elements) sb.append((char) (Byte.parseByte(String.valueOf(e)) & 0xff));
        } else {
            for (int i = 0; i + 1 < elements.size(); i += 2) {
                int lo = Byte.parseByte(String.valueOf(elements.get(i))) & 0xff;
                int hi = Byte.parseByte(String.valueOf(elements.get(i + 1))) & 0xff;
                sb.append((char) (lo | (hi << 8)));
            }
        }
        return sb.toString();
    }

    /** One object field or array element value: null, an object node (Integer tagged) or a primitive. */
    public static final class Slot {
        public final String name;
        public final String type; // "object" or the primitive type name
        public final int node;    // the referenced node for objects, -1 for null
        public final String primitive;

        Slot(String name, String type, int node, String primitive) {
            this.name = name;
            this.type = type;
            this.node = node;
            this.primitive = primitive;
        }

        public boolean isObject() { return "object".equals(type); }
    }

    /** The instance field values of an object, inherited fields included (empty for arrays). */
    public List<Slot> fieldSlots(int node) {
        List<Slot> result = new ArrayList<>();
        Instance instance = instance(node);
        if (instance == null || instance instanceof ObjectArrayInstance || instance instanceof PrimitiveArrayInstance) {
            return result;
        }
        for (FieldValue v : instance.getFieldValues()) {
            Field f = v.getField();
            if (f.isStatic()) continue;
            String type = f.getType().getName();
            if (v instanceof ObjectFieldValue) {
                long id = ((ObjectFieldValue) v).getInstanceId();
                result.add(new Slot(f.getName(), "object", id == 0 ? -1 : node(id), null));
            } else {
                result.add(new Slot(f.getName(), type, -1, v.getValue()));
            }
        }
        return result;
    }

    /** The field value of an object by name, null when the object has no such field. */
    public Slot field(int node, String name) {
        for (Slot s : fieldSlots(node)) if (s.name.equals(name)) return s;
        return null;
    }

    public boolean isArray(int node) {
        Instance instance = instance(node);
        return instance instanceof ObjectArrayInstance || instance instanceof PrimitiveArrayInstance;
    }

    public boolean isObjectArray(int node) {
        return instance(node) instanceof ObjectArrayInstance;
    }

    /** The elements of an array, empty for other objects. */
    public List<Slot> arraySlots(int node) {
        List<Slot> result = new ArrayList<>();
        Instance instance = instance(node);
        if (instance instanceof ObjectArrayInstance) {
            int k = 0;
            for (Long id : ((ObjectArrayInstance) instance).getValueIDs()) {
                result.add(new Slot("[" + k++ + "]", "object", id == null || id == 0 ? -1 : node(id), null));
            }
        } else if (instance instanceof PrimitiveArrayInstance) {
            String type = instance.getJavaClass().getName().replace("[]", "");
            int k = 0;
            for (Object v : ((PrimitiveArrayInstance) instance).getValues()) {
                result.add(new Slot("[" + k++ + "]", type, -1, String.valueOf(v)));
            }
        }
        return result;
    }

    public int arrayLength(int node) {
        Instance instance = instance(node);
        if (instance instanceof ObjectArrayInstance) return ((ObjectArrayInstance) instance).getLength();
        if (instance instanceof PrimitiveArrayInstance) return ((PrimitiveArrayInstance) instance).getLength();
        return -1;
    }

    // ---- references ----

    /** The references from [from] to [to], one per field or array element, named as documented. */
    public List<ReferenceEntry> links(int from, int to, boolean entryIsReferrer) {
        List<ReferenceEntry> result = new ArrayList<>();
        ReferenceEntry.ObjectRef fromRef = ref(from);
        ReferenceEntry.ObjectRef toRef = ref(to);
        ReferenceEntry.ObjectRef subject = entryIsReferrer ? fromRef : toRef;
        if (from >= n) {
            JavaClass c = classes[from - n];
            for (Object v : c.getStaticFieldValues()) {
                if (v instanceof ObjectFieldValue && node(((ObjectFieldValue) v).getInstanceId()) == to) {
                    String name = "static field " + ((ObjectFieldValue) v).getField().getName() + " of " + c.getName();
                    result.add(new ReferenceEntry(subject, toRef, new ReferenceEntry.Link(ValueKind.STATIC_FIELD, name), -1, -1));
                }
            }
            Instance loader = c.getClassLoader();
            if (loader != null && node(loader.getInstanceId()) == to) {
                result.add(new ReferenceEntry(subject, toRef, new ReferenceEntry.Link(ValueKind.FIELD, "class loader of " + c.getName()), -1, -1));
            }
            return result;
        }
        if (isObjectArray(from)) {
            List<Slot> slots = arraySlots(from);
            for (Slot s : slots) {
                if (s.node == to) {
                    String name = "array element of " + className(from) + " " + s.name;
                    result.add(new ReferenceEntry(subject, toRef, new ReferenceEntry.Link(ValueKind.ARRAY_ELEMENTS, name), -1, -1));
                }
            }
            return result;
        }
        Instance instance = instance(from);
        HeapClass fromClass = classOf(from);
        for (FieldValue v : instance.getFieldValues()) {
            if (v instanceof ObjectFieldValue && !v.getField().isStatic() && node(((ObjectFieldValue) v).getInstanceId()) == to) {
                Field f = v.getField();
                String name = "field " + f.getName() + " of " + f.getDeclaringClass().getName();
                int fieldIndex = fromClass == null ? -1 : fromClass.fieldIndex(f);
                result.add(new ReferenceEntry(subject, toRef, new ReferenceEntry.Link(ValueKind.FIELD, name),
                        fromClass == null ? -1 : fromClass.getInternalName(), fieldIndex));
            }
        }
        return result;
    }

    /** The name of a reference without the array index, for grouping by field. */
    static String groupName(ReferenceEntry entry) {
        String name = entry.link().getNameWithStyle(null, null, null).plainText();
        if (entry.kind() == ValueKind.ARRAY_ELEMENTS) {
            int space = name.lastIndexOf(" [");
            if (space > 0) name = name.substring(0, space);
        }
        return name;
    }

    public List<ReferenceEntry> outgoing(int node) {
        List<ReferenceEntry> result = new ArrayList<>();
        int[] targets = out[node];
        int[] distinct = Arrays.stream(targets).distinct().toArray();
        for (int t : distinct) result.addAll(links(node, t, false));
        return result;
    }

    public List<ReferenceEntry> incoming(int node) {
        List<ReferenceEntry> result = new ArrayList<>();
        int[] sources = Arrays.copyOfRange(inList, inStart[node], inStart[node + 1]);
        int[] distinct = Arrays.stream(sources).distinct().toArray();
        for (int s : distinct) result.addAll(links(s, node, true));
        return result;
    }

    int incomingCount(int node) {
        return inStart[node + 1] - inStart[node];
    }

    /** The class object of a heap class: its class loader. */
    public final class ClassObject {
        private final int classIndex;

        ClassObject(int classIndex) { this.classIndex = classIndex; }

        /** The class loader object, null for the bootstrap loader. */
        public ReferenceEntry.ObjectRef classLoader() {
            Instance loader = classes[classIndex].getClassLoader();
            int node = loader == null ? -1 : node(loader.getInstanceId());
            return node < 0 ? null : ref(node);
        }
    }

    /** The class objects of the heap classes. */
    public Map<ClassDescriptor, ClassObject> classObjects() {
        Map<ClassDescriptor, ClassObject> result = new HashMap<>();
        for (int c = 0; c < nc; c++) result.put(descriptors[c], new ClassObject(c));
        return result;
    }

    /** Object information of classes outside the heap dump: none, every heap class carries its own. */
    public Map<ClassDescriptor, ObjectInfo> getObjectInfos() {
        return Collections.emptyMap();
    }

    // ---- HeapDumpData ----

    @Override
    public void forEachClassDesc(Consumer<ClassDescriptor> action) {
        for (HeapClass c : descriptors) action.accept(c);
    }

    @Override
    public ClassDescriptor getClassDesc(int classId) {
        return classId >= 0 && classId < nc ? descriptors[classId] : null;
    }

    /** A class of the heap dump as a class descriptor: name, internal name id, instance fields. */
    public static final class HeapClass extends ClassDescriptor {
        private final HeapEngine engine;
        private final int classIndex;
        private final JavaClass javaClass;
        private List<FieldInfo> declared;
        private List<FieldInfo> all;

        HeapClass(HeapEngine engine, int classIndex, JavaClass javaClass) {
            super(classIndex, null, javaClass.getName(), false);
            this.engine = engine;
            this.classIndex = classIndex;
            this.javaClass = javaClass;
        }

        public JavaClass javaClass() { return javaClass; }

        @Override
        public int getInternalName() { return classIndex; }

        @Override
        public ObjectInfo getObjectInfo() {
            return new ObjectInfo(engine.classObjects[classIndex].length);
        }

        @Override
        public synchronized List<FieldInfo> declaredFields() {
            if (declared == null) {
                declared = new ArrayList<>();
                for (Field f : javaClass.getFields()) {
                    if (!f.isStatic()) declared.add(new FieldInfo(f.getName(), this, () -> engine.typeDescriptor(this, f)));
                }
            }
            return declared;
        }

        @Override
        public synchronized List<FieldInfo> fields() {
            if (all == null) {
                all = new ArrayList<>();
                for (JavaClass c = javaClass; c != null; c = c.getSuperClass()) {
                    Integer ci = engine.classIndex.get(c.getJavaClassId());
                    if (ci != null) all.addAll(engine.descriptors[ci].declaredFields());
                }
            }
            return all;
        }

        int fieldIndex(Field f) {
            List<FieldInfo> list = fields();
            for (int i = 0; i < list.size(); i++) {
                FieldInfo info = list.get(i);
                if (info.fieldName().equals(f.getName())
                        && info.declaringClass().getName().equals(f.getDeclaringClass().getName())) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * The JVM type descriptor of a field: primitives from the dump, object fields from the classes of
     * the values the dump holds in them (their common superclass), java.lang.Object when all are null.
     */
    String typeDescriptor(HeapClass declaring, Field field) {
        String descriptor = descriptorOf(field.getType().getName());
        if (descriptor.length() == 1) {
            return descriptor;
        }
        JavaClass common = null;
        int sampled = 0;
        List<JavaClass> todo = new ArrayList<>();
        todo.add(declaring.javaClass());
        while (!todo.isEmpty() && sampled < 2000) {
            JavaClass c = todo.remove(todo.size() - 1);
            todo.addAll(c.getSubClasses());
            Integer ci = classIndex.get(c.getJavaClassId());
            if (ci == null) continue;
            for (int node : classObjects[ci]) {
                if (sampled++ >= 2000) break;
                Object value = instance(node).getValueOfField(field.getName());
                if (value instanceof Instance) {
                    JavaClass vc = ((Instance) value).getJavaClass();
                    common = common == null ? vc : commonSuperclass(common, vc);
                }
            }
        }
        return common == null ? "Ljava/lang/Object;" : descriptorOf(common.getName());
    }

    private static JavaClass commonSuperclass(JavaClass a, JavaClass b) {
        for (JavaClass x = a; x != null; x = x.getSuperClass()) {
            for (JavaClass y = b; y != null; y = y.getSuperClass()) {
                if (x.getJavaClassId() == y.getJavaClassId()) return x;
            }
        }
        return a;
    }

    static String descriptorOf(String className) {
        if (className.endsWith("[]")) return "[" + descriptorOf(className.substring(0, className.length() - 2));
        switch (className) {
            case "boolean": return "Z";
            case "byte": return "B";
            case "char": return "C";
            case "short": return "S";
            case "int": return "I";
            case "long": return "J";
            case "float": return "F";
            case "double": return "D";
            default: return "L" + className.replace('.', '/') + ";";
        }
    }
}
