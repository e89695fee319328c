// Stand-in for the profiler host's VM telemetry kinds (the host can't be had): the VM telemetries a
// snapshot can hold, by key.
package com.zendeno.core.telemetry.types;

import java.util.Arrays;
import java.util.List;

public enum VmMetric {
    HEAP("heap"), RECORDED_OBJECTS("recordedObjects"), RECORDED_THROUGHPUT("recordedThroughput"),
    CLASSES("classes"), THREADS("threads"), GC("gc"), CPU("cpu");

    private final String key;

    VmMetric(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static List<VmMetric> all() {
        return Arrays.asList(values());
    }
}
