// Stand-in for the profiler host's heap engine (the host can't be had): one reference between two
// heap objects. heapObject() is the object the entry stands for (the referrer of an incoming
// reference, the referenced object of an outgoing one, the node object of a path tree); link() names
// the reference ("field <name> of <declaring class>", "static field <name> of <class>",
// "array element of <array class> [<index>]", "<kind> GC root").
package com.zendeno.core.model;

import com.zendeno.core.comm.DumpSource;
import com.zendeno.core.heap.ReferenceDetail;
import com.zendeno.core.heap.ValueKind;

public class ReferenceEntry implements ReferenceDetail {
    /** A heap object as a reference end: its index (the object id), class, display name and size. */
    public static class ObjectRef implements ReferenceDetail.Target {
        private final long id;
        private final ClassDescriptor classDescriptor;
        private final String displayName;
        private final long shallowSize;

        public ObjectRef(long id, ClassDescriptor classDescriptor, String displayName, long shallowSize) {
            this.id = id;
            this.classDescriptor = classDescriptor;
            this.displayName = displayName;
            this.shallowSize = shallowSize;
        }

        @Override
        public long id() { return id; }
        public long objectId() { return id; }
        public ClassDescriptor classDescriptor() { return classDescriptor; }
        public String displayName() { return displayName; }
        public long shallowSize() { return shallowSize; }
    }

    /** The reference itself: its kind and name. */
    public static class Link {
        private final ValueKind kind;
        private final String name;

        public Link(ValueKind kind, String name) {
            this.kind = kind;
            this.name = name;
        }

        public ValueKind kind() { return kind; }

        public StyledName getNameWithStyle(Object classSource, Object nameSource, DumpSource threads) {
            return new StyledName(name == null ? "" : name);
        }
    }

    private final ObjectRef heapObject;
    private final ObjectRef referenced;
    private final Link link;
    private final int classId;
    private final int fieldIndex;

    public ReferenceEntry(ObjectRef heapObject, ObjectRef referenced, Link link, int classId, int fieldIndex) {
        this.heapObject = heapObject;
        this.referenced = referenced;
        this.link = link;
        this.classId = classId;
        this.fieldIndex = fieldIndex;
    }

    public ObjectRef heapObject() { return heapObject; }
    /** The referenced end of the reference. */
    public ObjectRef referenced() { return referenced; }
    public Link link() { return link; }
    public ValueKind kind() { return link == null ? null : link.kind(); }
    /** Internal name id of the referring object's class, -1 for other references. */
    public int classId() { return classId; }
    /** Index of the field in fields() of that class, -1 for other references. */
    public int fieldIndex() { return fieldIndex; }

    @Override
    public ReferenceDetail.Target target() { return referenced; }
}
