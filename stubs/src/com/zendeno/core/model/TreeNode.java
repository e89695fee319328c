// Stand-in for the profiler host's heap engine (the host can't be had): a node of a generic tree with a value, such
// as the reference tree of the paths from an object to GC roots.
package com.zendeno.core.model;

import com.zendeno.core.util.TreeVisitor;
import java.util.ArrayList;
import java.util.List;

public class TreeNode<T> {
    private final T value;
    private final TreeNode<T> parent;
    private final List<TreeNode<T>> children = new ArrayList<>();

    public TreeNode(T value, TreeNode<T> parent) {
        this.value = value;
        this.parent = parent;
        if (parent != null) parent.children.add(this);
    }

    public T value() { return value; }
    public TreeNode<T> parent() { return parent; }
    public int childCount() { return children.size(); }
    public TreeNode<T> childAt(int index) { return children.get(index); }

    /** Depth-first traversal; stops as soon as the visitor is done. */
    public void traverse(TreeVisitor<TreeNode<T>> visitor) {
        visit(this, visitor);
    }

    private static <T> boolean visit(TreeNode<T> node, TreeVisitor<TreeNode<T>> visitor) {
        if (visitor.isDone()) return false;
        if (visitor.preVisit(node)) {
            for (TreeNode<T> child : new ArrayList<>(node.children)) {
                if (!visit(child, visitor)) break;
            }
        }
        visitor.postVisit(node);
        if (visitor.postVisitShouldRemove(node) && node.parent != null) node.parent.children.remove(node);
        return !visitor.isDone();
    }
}
