// Stand-in for the profiler host's recorded stack table (the host can't be had): the stacks that
// monitor events refer to by id, as frames of the snapshot's class registry.
package com.zendeno.core.records;

import com.zendeno.core.model.StackFrameRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Recording {
    private final List<List<StackFrameRecord>> stacks = new ArrayList<>();
    private final Map<List<StackFrameRecord>, Integer> ids = new HashMap<>();

    /** The id of [frames] (top frame first), 0 for an empty stack. */
    public synchronized int stackId(List<StackFrameRecord> frames) {
        if (frames == null || frames.isEmpty()) {
            return 0;
        }
        return ids.computeIfAbsent(List.copyOf(frames), f -> {
            stacks.add(f);
            return stacks.size();
        });
    }

    /** The frames of stack [id], empty for 0 or an unknown id. */
    public synchronized List<StackFrameRecord> stack(int id) {
        return id > 0 && id <= stacks.size() ? stacks.get(id - 1) : Collections.emptyList();
    }
}
