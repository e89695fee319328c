// Stand-in for the profiler host's object counts (the host can't be had): the classes of the last
// object count (JFR jdk.ObjectCount events) of a recording.
package com.zendeno.core.comm.data;

import com.zendeno.core.model.ClassDescriptorRef;
import com.zendeno.core.snapshot.data.ObjectCountEvent;
import jdk.jfr.consumer.RecordedEvent;

import java.util.Collections;
import java.util.List;

public class AllObjectsData {
    private final List<ClassDescriptorRef> items;

    public AllObjectsData(List<ClassDescriptorRef> items) {
        this.items = items;
    }

    public static AllObjectsData of(List<RecordedEvent> events) {
        ObjectCountEvent counts = ObjectCountEvent.of(events);
        List<ObjectCountEvent.Dump> dumps = counts != null ? counts.getDumps() : Collections.emptyList();
        return new AllObjectsData(dumps.isEmpty() ? Collections.emptyList() : dumps.get(dumps.size() - 1).getClasses());
    }

    public List<ClassDescriptorRef> items() {
        return items;
    }
}
