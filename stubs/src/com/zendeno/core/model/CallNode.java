// Stand-in for the profiler host's call tree node (the host can't be had): one node of a call tree
// (cpu, instrumented, payload or allocation tree) with its value, invocation count, children,
// payloads and the line code that marks splits and execution sites.
package com.zendeno.core.model;

import com.zendeno.agent.probe.payload.PayloadEvent;
import com.zendeno.core.calltree.CallTree;
import com.zendeno.core.tree.TreeNode;
import com.zendeno.core.util.NodeVisitorAdapter;
import com.zendeno.core.util.TreeFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class CallNode implements CallTree, TreeNode {
    /** Line code of an exceptional run that holds the invocation of a single thread. */
    public static final short SINGLE_THREAD_CODE = -3;

    private long methodId;
    private short lineNumber;
    private long value;
    private long callCount;
    private long totalValue = -1;
    private CallNode parent;
    private final List<CallNode> children = new ArrayList<>();
    private List<PayloadEvent> payloads = new ArrayList<>();

    public CallNode() {
        this(0L, (short) 0);
    }

    public CallNode(long methodId, short lineNumber) {
        this.methodId = methodId;
        this.lineNumber = lineNumber;
    }

    public static boolean isSingleThread(short code) {
        return code == SINGLE_THREAD_CODE;
    }

    // identity
    public long methodId() { return methodId; }
    public long getMethodId() { return methodId; }
    public void setMethodId(long methodId) { this.methodId = methodId; }
    public short getLineNumber() { return lineNumber; }
    public void setLineNumber(short lineNumber) { this.lineNumber = lineNumber; }

    // values
    public long getValue() { return value; }
    public void setValue(long value) { this.value = value; }
    public void assignValue(long value) { this.value = value; }
    public void addValue(long delta) { this.value += delta; }
    /** Own time of the node (its value), to which payload times are added for totals. */
    public long ownTime() { return value; }
    public long baseTime() { return value; }

    public long getCount() { return callCount; }
    public long count() { return callCount; }
    public long totalCount() { return callCount; }
    public int callCount() { return (int) callCount; }
    public int invocationCount() { return (int) callCount; }
    public void assignCallCount(int count) { this.callCount = count; }
    public void setCallCount(long count) { this.callCount = count; }
    public void addCallCount(long delta) { this.callCount += delta; }

    public long childrenValue() {
        long sum = 0;
        for (CallNode child : children) sum += child.value;
        return sum;
    }

    public int childrenInvocationCount() {
        long sum = 0;
        for (CallNode child : children) sum += child.callCount;
        return (int) sum;
    }

    /** The stored total, or the value of this node when none was stored. */
    public long totalValue() { return totalValue >= 0 ? totalValue : value; }
    public void setTotalValue(long totalValue) { this.totalValue = totalValue; }
    public void updateValue(long totalValue) { setTotalValue(totalValue); }

    // structure
    public CallNode getParent() { return parent; }
    public List<CallNode> children() { return Collections.unmodifiableList(children); }
    public int getChildCount() { return children.size(); }
    public CallNode childAt(int index) { return children.get(index); }

    /** Adds [child] as the last child, detaching it from its former parent. */
    public void addChild(CallNode child) {
        if (child.parent != null) {
            child.parent.children.remove(child);
        }
        child.parent = this;
        children.add(child);
    }

    public void removeChild(CallNode child) {
        if (children.remove(child)) {
            child.parent = null;
        }
    }

    /** The child with the given method and line, or null. */
    public CallNode findChild(long methodId, short lineNumber) {
        for (CallNode child : children) {
            if (child.methodId == methodId && child.lineNumber == lineNumber) return child;
        }
        return null;
    }

    /** The child with the given method and line, created when missing. */
    public CallNode getOrAddChild(long methodId, short lineNumber) {
        CallNode child = findChild(methodId, lineNumber);
        if (child == null) {
            child = new CallNode(methodId, lineNumber);
            addChild(child);
        }
        return child;
    }

    /**
     * Iterates over the children as they were when the iterator was created, so children may be
     * moved elsewhere while iterating; remove() detaches the last returned child.
     */
    public Iterator<CallNode> childIterator() {
        List<CallNode> snapshot = new ArrayList<>(children);
        return new Iterator<>() {
            private int index;
            private CallNode last;

            @Override public boolean hasNext() { return index < snapshot.size(); }

            @Override public CallNode next() {
                if (!hasNext()) throw new NoSuchElementException();
                last = snapshot.get(index++);
                return last;
            }

            @Override public void remove() {
                if (last == null) throw new IllegalStateException();
                removeChild(last);
                last = null;
            }
        };
    }

    // payloads
    public List<PayloadEvent> payloads() { return payloads; }
    public List<PayloadEvent> getPayloads() { return payloads; }
    public void setPayloads(List<? extends PayloadEvent> payloads) { this.payloads = new ArrayList<>(payloads); }
    public void setFrames(List<? extends PayloadEvent> payloads) { setPayloads(payloads); }
    public void addPayload(PayloadEvent payload) { payloads.add(payload); }
    public int getPayloadCount() { return payloads.size(); }

    /** Sorts the children of this node by descending value. */
    public void prepare() {
        children.sort(Comparator.comparingLong(CallNode::getValue).reversed());
    }

    public StackFrameRecord toStackFrameRecord() {
        return new StackFrameRecord(methodId, lineNumber);
    }

    /** Visits this subtree: preVisit before the children (false skips them), postVisit after. */
    public void accept(NodeVisitorAdapter<CallNode> visitor) {
        if (visitor.preVisit(this)) {
            for (CallNode child : new ArrayList<>(children)) child.accept(visitor);
        }
        visitor.postVisit(this);
    }

    /** Applies [filter] post-order: every node below this one for which it answers true is removed. */
    public void addFilter(TreeFilter<CallNode> filter) {
        applyFilter(filter);
    }

    private void applyFilter(TreeFilter<CallNode> filter) {
        for (CallNode child : new ArrayList<>(children)) {
            child.applyFilter(filter);
            if (filter.postVisitShouldRemove(child)) {
                removeChild(child);
            }
        }
    }

    /** A deep copy of this subtree (same node class for plain nodes). */
    public CallNode copyTree() {
        CallNode copy = new CallNode(methodId, lineNumber);
        copyInto(copy);
        return copy;
    }

    protected void copyInto(CallNode copy) {
        copy.value = value;
        copy.callCount = callCount;
        copy.totalValue = totalValue;
        copy.payloads = new ArrayList<>(payloads);
        for (CallNode child : children) copy.addChild(child.copyTree());
    }

    @Override
    public String toString() {
        return "CallNode[" + methodId + ":" + lineNumber + " value=" + value + " count=" + callCount + " children=" + children.size() + "]";
    }
}
