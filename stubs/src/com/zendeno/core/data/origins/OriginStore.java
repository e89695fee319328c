// Stand-in for the profiler host's origin store (the host can't be had): the split ids a browser
// reported with the event and the JavaScript call stack they came from, read from snapshot.json
// "origins": [{"splitId", "event", "stack": [innermost frame first]}]. Equal paths share nodes.
package com.zendeno.core.data.origins;

import com.zendeno.core.comm.format.FormatFrame;
import tools.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

public class OriginStore {
    private final StackNode root = new StackNode(0, null, null);
    private final Map<String, StackNode> origins = new LinkedHashMap<>();
    private int nextId = 1;

    /** The store of a snapshot.json, null when it has no "origins". */
    public static OriginStore of(JsonNode snapshot) {
        if (snapshot == null || !snapshot.has("origins")) {
            return null;
        }
        OriginStore store = new OriginStore();
        for (JsonNode origin : snapshot.get("origins")) {
            StackNode node = origin.hasNonNull("event") ? store.child(store.root, new FormatFrame("", origin.get("event").asString())) : store.root;
            List<String> stack = new ArrayList<>();
            origin.path("stack").forEach(frame -> stack.add(frame.asString()));
            for (int i = stack.size() - 1; i >= 0; i--) {
                node = store.child(node, stack.get(i));
            }
            store.origins.put(origin.get("splitId").asString(), node);
        }
        return store;
    }

    private StackNode child(StackNode parent, Object frame) {
        for (StackNode child : parent.children) {
            if (Objects.equals(String.valueOf(child.frame()), String.valueOf(frame)) && child.frame().getClass() == frame.getClass()) {
                return child;
            }
        }
        StackNode child = new StackNode(nextId++, frame, parent);
        parent.children.add(child);
        return child;
    }

    /** Each split id with the node its stack ends at. */
    public void forEachOrigin(BiConsumer<String, StackNode> consumer) {
        origins.forEach(consumer);
    }

    /** Visits the nodes depth first, from the root. */
    public void visitNodes(StackNode.Visitor visitor) {
        visit(root, visitor);
    }

    private static void visit(StackNode node, StackNode.Visitor visitor) {
        if (visitor.visitNode(node)) {
            for (StackNode child : node.children) {
                visit(child, visitor);
            }
        }
        visitor.afterNode(node);
    }
}
