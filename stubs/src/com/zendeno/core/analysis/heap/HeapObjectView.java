// Stand-in for the profiler host's heap engine (the host can't be had): the HeapObject that heap
// scripts get, a view of one object of the heap dump.
package com.zendeno.core.analysis.heap;

import com.zendeno.agent.scripts.HeapObject;

import java.util.ArrayList;
import java.util.List;

final class HeapObjectView implements HeapObject {
    private final HeapEngine engine;
    private final int node;

    HeapObjectView(HeapEngine engine, int node) {
        this.engine = engine;
        this.node = node;
    }

    @Override
    public String getClassName() { return engine.className(node); }

    @Override
    public boolean isInstanceOf(String className) { return engine.isInstanceOf(node, className); }

    @Override
    public long getShallowSize() { return engine.shallow(node); }

    @Override
    public long getRetainedSize() { return engine.retainedSize(node); }

    @Override
    public List<String> getFieldNames() {
        List<String> names = new ArrayList<>();
        for (HeapEngine.Slot s : engine.fieldSlots(node)) names.add(s.name);
        return names;
    }

    @Override
    public Object getFieldValue(String fieldName) {
        HeapEngine.Slot slot = engine.field(node, fieldName);
        if (slot == null) throw new IllegalArgumentException("no field '" + fieldName + "' in " + getClassName());
        return value(slot);
    }

    private Object value(HeapEngine.Slot slot) {
        if (slot.isObject()) return slot.node < 0 ? null : new HeapObjectView(engine, slot.node);
        return HeapRequests.parsePrimitive(slot.type, slot.primitive);
    }

    @Override
    public HeapObject getReference(String fieldName) {
        Object value = getFieldValue(fieldName);
        return value instanceof HeapObject ? (HeapObject) value : null;
    }

    @Override
    public String getString(String fieldName) {
        HeapObject reference = getReference(fieldName);
        return reference == null ? null : reference.getStringValue();
    }

    @Override
    public String getStringValue() { return engine.stringValue(node); }

    @Override
    public boolean isArray() { return engine.isArray(node); }

    @Override
    public int getArrayLength() { return engine.arrayLength(node); }

    @Override
    public Object getArrayElement(int index) {
        List<HeapEngine.Slot> slots = engine.arraySlots(node);
        if (index < 0 || index >= slots.size()) {
            throw new IndexOutOfBoundsException("index " + index + " of an array of length " + slots.size());
        }
        return value(slots.get(index));
    }

    @Override
    public String toString() { return getClassName() + " " + engine.displayName(node); }
}
