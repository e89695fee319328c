// Stand-in for the profiler host's GC data (the host can't be had), read from the JFR events of a
// snapshot: the collections (jdk.GarbageCollection with its phases, reference statistics, heap and
// metaspace summaries), the GC configuration events keyed "<event type>/<field>" (the field names
// are JMC's attribute identifiers) and the GC-related JVM flags. Durations are in nanoseconds.
package com.zendeno.core.model.data;

import com.zendeno.core.model.CollectionEvent;
import com.zendeno.core.session.DumpSession;
import jdk.jfr.ValueDescriptor;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedObject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

public class GcData {
    /** A JVM flag's value and where it was set (Default, Command line, Ergonomic, ...). */
    public static final class Flag {
        private final Object value;
        private final String origin;

        public Flag(Object value, String origin) {
            this.value = value;
            this.origin = origin;
        }

        public Object value() {
            return value;
        }

        public String origin() {
            return origin;
        }
    }

    private static final Set<String> CONFIG_EVENTS = Set.of("jdk.GCConfiguration", "jdk.GCHeapConfiguration",
            "jdk.YoungGenerationConfiguration", "jdk.GCSurvivorConfiguration", "jdk.GCTLABConfiguration");
    private static final Set<String> FLAG_EVENTS = Set.of("jdk.IntFlag", "jdk.UnsignedIntFlag", "jdk.LongFlag",
            "jdk.UnsignedLongFlag", "jdk.DoubleFlag", "jdk.BooleanFlag", "jdk.StringFlag");
    private static final Set<String> STANDARD_FIELDS = Set.of("startTime", "duration", "eventThread", "stackTrace");
    private static final Pattern GC_FLAG = Pattern.compile(
            "GC|Gc|Heap|NewSize|OldSize|NewRatio|Survivor|Tenur|TLAB|Metaspace|G1|ZGC|Shenandoah|Parallel"
                    + "|Concurrent|Pause|SoftRef|RAMPercentage|MaxRAM|Eden|Young|Old|Region|Ergonomic");
    private static final Map<DumpSession, GcData> CACHE = new WeakHashMap<>();

    private final List<CollectionEvent> collections = new ArrayList<>();
    private final Map<String, Object> configValues = new TreeMap<>();
    private final Map<String, Flag> flags = new TreeMap<>();
    private final List<Long> pauseTimes = new ArrayList<>();
    private final List<Long> youngCollectionTimes = new ArrayList<>();
    private final List<Long> oldCollectionTimes = new ArrayList<>();
    private long recordingDuration;

    /** The GC data of a snapshot, read once; null when its recording holds no GC event. */
    public static GcData of(DumpSession session) {
        synchronized (CACHE) {
            if (!CACHE.containsKey(session)) {
                GcData data = read(session.jfrEvents(), session.durationMicros() * 1000);
                CACHE.put(session, data.isEmpty() ? null : data);
            }
            return CACHE.get(session);
        }
    }

    public static GcData read(List<RecordedEvent> events, long recordingDurationNanos) {
        GcData data = new GcData();
        data.recordingDuration = recordingDurationNanos;
        Map<Integer, CollectionEvent> byId = new LinkedHashMap<>();
        for (RecordedEvent e : events) {
            if (e.getEventType().getName().equals("jdk.GarbageCollection")) {
                CollectionEvent c = new CollectionEvent(e.getInt("gcId"), micros(e.getStartTime()), e.getDuration().toNanos(),
                        e.getString("name"), e.getString("cause"), nanos(e, "longestPause"), nanos(e, "sumOfPauses"));
                byId.put(e.getInt("gcId"), c);
                data.collections.add(c);
            }
        }
        for (RecordedEvent e : events) {
            String type = e.getEventType().getName();
            CollectionEvent c = e.hasField("gcId") ? byId.get(e.getInt("gcId")) : null;
            if (CONFIG_EVENTS.contains(type)) {
                for (ValueDescriptor field : e.getFields()) {
                    if (!STANDARD_FIELDS.contains(field.getName())) {
                        data.configValues.put(type + "/" + field.getName(), configValue(e, field));
                    }
                }
            } else if (FLAG_EVENTS.contains(type)) {
                String name = e.getString("name");
                if (GC_FLAG.matcher(name).find()) {
                    data.flags.put(name, new Flag(e.getValue("value"), e.getString("origin")));
                }
            } else if (type.startsWith("jdk.GCPhasePause") || type.startsWith("jdk.GCPhaseConcurrent")) {
                int level = type.contains("Level") ? Integer.parseInt(type.substring(type.indexOf("Level") + 5)) : 0;
                long duration = e.getDuration().toNanos();
                if (type.equals("jdk.GCPhasePause")) {
                    data.pauseTimes.add(duration);
                }
                if (c != null) {
                    c.addPhase(new CollectionEvent.Phase(e.getString("name"), level, duration));
                }
            } else if (c == null) {
                continue;
            } else if (type.equals("jdk.GCReferenceStatistics")) {
                c.setReferenceCount(e.getString("type"), e.getLong("count"));
            } else if (type.equals("jdk.GCHeapSummary")) {
                RecordedObject space = e.getValue("heapSpace");
                c.setHeap(isBefore(e), new CollectionEvent.MemoryUsage(e.getLong("heapUsed"), space != null ? space.getLong("committedSize") : -1));
            } else if (type.equals("jdk.MetaspaceSummary")) {
                RecordedObject metaspace = e.getValue("metaspace");
                if (metaspace != null) {
                    c.setMetaspace(isBefore(e), new CollectionEvent.MemoryUsage(metaspace.getLong("used"), metaspace.getLong("committed")));
                }
            } else if (type.equals("jdk.YoungGarbageCollection")) {
                c.setGeneration("young");
            } else if (type.equals("jdk.OldGarbageCollection")) {
                c.setGeneration("old");
            }
        }
        for (CollectionEvent c : data.collections) {
            if ("young".equals(c.generation())) {
                data.youngCollectionTimes.add(c.duration());
            } else if ("old".equals(c.generation())) {
                data.oldCollectionTimes.add(c.duration());
            }
        }
        return data;
    }

    private static boolean isBefore(RecordedEvent e) {
        return "Before GC".equalsIgnoreCase(e.getString("when"));
    }

    private static long nanos(RecordedEvent e, String field) {
        Duration d = e.getDuration(field);
        return d == null ? 0 : d.toNanos();
    }

    private static long micros(Instant instant) {
        return instant.getEpochSecond() * 1_000_000L + instant.getNano() / 1000;
    }

    /** Numbers, booleans and strings as recorded; durations and times as their raw recorded number. */
    private static Object configValue(RecordedEvent e, ValueDescriptor field) {
        String typeName = field.getTypeName();
        if (typeName.equals("java.lang.String") || typeName.equals("boolean")) {
            return e.getValue(field.getName());
        }
        if (typeName.equals("float") || typeName.equals("double")) {
            return e.getDouble(field.getName());
        }
        if (typeName.equals("long") || typeName.equals("int") || typeName.equals("short") || typeName.equals("byte") || typeName.equals("char")) {
            return e.getLong(field.getName());
        }
        Object value = e.getValue(field.getName());
        return value == null ? null : value.toString();
    }

    private boolean isEmpty() {
        return collections.isEmpty() && configValues.isEmpty() && pauseTimes.isEmpty();
    }

    public List<CollectionEvent> collections() {
        return Collections.unmodifiableList(collections);
    }

    /** The GC configuration, keyed "<event type>/<field>". */
    public Map<String, Object> configuration() {
        return Collections.unmodifiableMap(configValues);
    }

    /** The same map as configuration(): keys are "<event type>/<JMC attribute identifier>". */
    public Map<String, Object> configValues() {
        return configuration();
    }

    public Map<String, Flag> flags() {
        return Collections.unmodifiableMap(flags);
    }

    /** Durations of the GC pauses (jdk.GCPhasePause) in ns. */
    public List<Long> pauseTimes() {
        return pauseTimes;
    }

    public List<Long> youngCollectionTimes() {
        return youngCollectionTimes;
    }

    public List<Long> oldCollectionTimes() {
        return oldCollectionTimes;
    }

    /** The length of the recording the GC data come from, in ns. */
    public long recordingDuration() {
        return recordingDuration;
    }
}
