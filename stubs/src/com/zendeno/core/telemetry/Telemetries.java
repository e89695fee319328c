// Stand-in for the profiler host's telemetry store (the host can't be had): the VM telemetries of a
// snapshot, read from its JFR events (jdk.GCHeapSummary, jdk.G1HeapSummary, jdk.MetaspaceSummary,
// jdk.ClassLoadingStatistics, jdk.JavaThreadStatistics, jdk.GarbageCollection, jdk.CPULoad), and the
// custom and probe telemetries a .jps saved under "telemetries" and "probeTelemetries".
// Sample times are ticks: hundredths of a second since the VM start.
package com.zendeno.core.telemetry;

import com.zendeno.agent.probe.ProbeInfo;
import com.zendeno.agent.probe.structures.MetricUnit;
import com.zendeno.core.session.DumpSession;
import com.zendeno.core.telemetry.types.GcTelemetry;
import com.zendeno.core.telemetry.types.HeapTelemetry;
import com.zendeno.core.telemetry.types.VmMetric;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedObject;
import tools.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class Telemetries {
    private static final Map<DumpSession, Telemetries> CACHE = new WeakHashMap<>();

    private final TelemetrySet[] vmItems = new TelemetrySet[VmMetric.values().length];
    private final List<TelemetrySet> customTelemetries = new ArrayList<>();
    private final Map<String, List<TelemetrySet>> probeTelemetries = new LinkedHashMap<>();
    private final long vmStartMillis;

    private Telemetries(long vmStartMillis) {
        this.vmStartMillis = vmStartMillis;
    }

    public static Telemetries of(DumpSession session) {
        synchronized (CACHE) {
            return CACHE.computeIfAbsent(session, Telemetries::read);
        }
    }

    private static Telemetries read(DumpSession session) {
        Telemetries t = new Telemetries(session.jvmStartMillis());
        t.readJfr(session.jfrEvents());
        JsonNode jps = session.jps();
        if (jps != null) {
            for (JsonNode set : jps.path("telemetries")) {
                t.customTelemetries.add(t.readSet(set));
            }
            jps.path("probeTelemetries").properties().forEach(e -> {
                List<TelemetrySet> sets = new ArrayList<>();
                for (JsonNode set : e.getValue()) {
                    sets.add(t.readSet(set));
                }
                t.probeTelemetries.put(e.getKey(), sets);
            });
        }
        return t;
    }

    /** A tick (1/100 s since VM start) of an epoch time in ms. */
    public int tick(long epochMillis) {
        return (int) ((epochMillis - vmStartMillis) / 10);
    }

    private int tick(Instant instant) {
        return tick(instant.toEpochMilli());
    }

    private TelemetrySet vm(VmMetric metric, TelemetrySet created) {
        if (vmItems[metric.ordinal()] == null) {
            vmItems[metric.ordinal()] = created;
        }
        return vmItems[metric.ordinal()];
    }

    private void readJfr(List<RecordedEvent> events) {
        for (RecordedEvent e : events) {
            int tick = tick(e.getStartTime());
            switch (e.getEventType().getName()) {
                case "jdk.GCHeapSummary": {
                    HeapTelemetry heap = (HeapTelemetry) vm(VmMetric.HEAP, new HeapTelemetry());
                    heap.line("Used").data().add(tick, e.getLong("heapUsed"));
                    RecordedObject space = e.getValue("heapSpace");
                    if (space != null) {
                        heap.line("Committed").data().add(tick, space.getLong("committedSize"));
                    }
                    break;
                }
                case "jdk.G1HeapSummary": {
                    HeapTelemetry heap = (HeapTelemetry) vm(VmMetric.HEAP, new HeapTelemetry());
                    heap.heapPool("Eden").line("Used").data().add(tick, e.getLong("edenUsedSize"));
                    heap.heapPool("Survivor").line("Used").data().add(tick, e.getLong("survivorUsedSize"));
                    if (e.hasField("oldGenUsedSize")) {
                        heap.heapPool("Old").line("Used").data().add(tick, e.getLong("oldGenUsedSize"));
                    }
                    break;
                }
                case "jdk.PSHeapSummary": {
                    HeapTelemetry heap = (HeapTelemetry) vm(VmMetric.HEAP, new HeapTelemetry());
                    addSpace(heap.heapPool("Eden"), tick, e.getValue("edenSpace"));
                    addSpace(heap.heapPool("Old"), tick, e.getValue("oldObjectSpace"));
                    break;
                }
                case "jdk.MetaspaceSummary": {
                    HeapTelemetry heap = (HeapTelemetry) vm(VmMetric.HEAP, new HeapTelemetry());
                    RecordedObject metaspace = e.getValue("metaspace");
                    if (metaspace != null) {
                        heap.getNonHeap().line("Used").data().add(tick, metaspace.getLong("used"));
                        heap.getNonHeap().line("Committed").data().add(tick, metaspace.getLong("committed"));
                        heap.nonHeapPool("Metaspace").line("Used").data().add(tick, metaspace.getLong("used"));
                    }
                    RecordedObject classSpace = e.getValue("classSpace");
                    if (classSpace != null) {
                        heap.nonHeapPool("Class space").line("Used").data().add(tick, classSpace.getLong("used"));
                    }
                    break;
                }
                case "jdk.ClassLoadingStatistics": {
                    TelemetrySet classes = vm(VmMetric.CLASSES, new TelemetrySet("classes", null));
                    long loaded = e.getLong("loadedClassCount");
                    long unloaded = e.getLong("unloadedClassCount");
                    classes.line("Loaded").data().add(tick, loaded - unloaded);
                    classes.line("Unloaded").data().add(tick, unloaded);
                    break;
                }
                case "jdk.JavaThreadStatistics": {
                    TelemetrySet threads = vm(VmMetric.THREADS, new TelemetrySet("threads", null));
                    threads.line("Active").data().add(tick, e.getLong("activeCount"));
                    threads.line("Daemon").data().add(tick, e.getLong("daemonCount"));
                    threads.line("Peak").data().add(tick, e.getLong("peakCount"));
                    break;
                }
                case "jdk.GarbageCollection": {
                    GcTelemetry gc = (GcTelemetry) vm(VmMetric.GC, new GcTelemetry());
                    long pauseMicros = e.getDuration("sumOfPauses").toNanos() / 1000;
                    gc.line("Pause time").data().add(tick, pauseMicros);
                    gc.collector(e.getString("name")).line("Pause time").data().add(tick, pauseMicros);
                    break;
                }
                case "jdk.CPULoad": {
                    // Percent in hundredths: a load of 0.1234 is stored as 1234.
                    TelemetrySet cpu = vm(VmMetric.CPU, new TelemetrySet("cpu", MetricUnit.PERCENT, 1, 100));
                    cpu.line("JVM user").data().add(tick, Math.round(e.getFloat("jvmUser") * 10000));
                    cpu.line("JVM system").data().add(tick, Math.round(e.getFloat("jvmSystem") * 10000));
                    cpu.line("Machine total").data().add(tick, Math.round(e.getFloat("machineTotal") * 10000));
                    break;
                }
                default:
            }
        }
    }

    private static void addSpace(TelemetrySet pool, int tick, RecordedObject space) {
        if (space != null) {
            pool.line("Used").data().add(tick, space.getLong("used"));
        }
    }

    /** A saved telemetry: {name, unit, lines: [{name, times: [epoch ms], values: [number or null]}]}. */
    private TelemetrySet readSet(JsonNode json) {
        MetricUnit unit = MetricUnit.parse(json.path("unit").asString(null));
        TelemetrySet set = unit == MetricUnit.PERCENT
                ? new TelemetrySet(json.path("name").asString(""), unit, 1, 100)
                : new TelemetrySet(json.path("name").asString(""), unit);
        long scale = unit == MetricUnit.PERCENT ? 100 : 1;
        for (JsonNode line : json.path("lines")) {
            TelemetryData data = set.line(line.path("name").asString("")).data();
            JsonNode times = line.path("times");
            JsonNode values = line.path("values");
            for (int i = 0; i < times.size(); i++) {
                JsonNode v = values.path(i);
                data.add(tick(times.get(i).asLong()), v.isNumber() ? Math.round(v.asDouble() * scale) : Long.MIN_VALUE);
            }
        }
        return set;
    }

    /** The VM telemetries by VmMetric ordinal, null where none was recorded. */
    public TelemetrySet[] getVmItems() {
        return vmItems;
    }

    public List<TelemetrySet> getCustomTelemetries() {
        return customTelemetries;
    }

    /** The telemetries of a probe, keyed by position, to be paired with the probe's telemetry names. */
    public Map<Integer, TelemetrySet> linesFor(String probeName, ProbeInfo probe) {
        List<TelemetrySet> sets = probeTelemetries.getOrDefault(probeName, Collections.emptyList());
        Map<Integer, TelemetrySet> result = new LinkedHashMap<>();
        for (int i = 0; i < sets.size(); i++) {
            result.put(i, sets.get(i));
        }
        return result;
    }
}
