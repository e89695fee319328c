// Stand-in for the profiler host's recorded MBean data (the host can't be had): the MBean snapshots a
// .jps saved under "mbeanSnapshots", in time order.
package com.zendeno.core.data.mbean.snapshot;

import com.zendeno.core.session.DumpSession;
import tools.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class RecordedMBeans {
    private static final Map<DumpSession, RecordedMBeans> CACHE = new WeakHashMap<>();

    private final List<MBeanSnapshot> snapshots;

    private RecordedMBeans(List<MBeanSnapshot> snapshots) {
        this.snapshots = snapshots;
    }

    public static RecordedMBeans of(DumpSession session) {
        synchronized (CACHE) {
            return CACHE.computeIfAbsent(session, s -> {
                List<MBeanSnapshot> list = new ArrayList<>();
                JsonNode jps = s.jps();
                if (jps != null) {
                    for (JsonNode snapshot : jps.path("mbeanSnapshots")) {
                        list.add(MBeanSnapshot.fromJson(snapshot));
                    }
                }
                list.sort((a, b) -> Long.compare(a.time(), b.time()));
                return new RecordedMBeans(Collections.unmodifiableList(list));
            });
        }
    }

    public List<MBeanSnapshot> mbeanSnapshots() {
        return snapshots;
    }
}
