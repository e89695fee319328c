// Stand-in for the profiler host's probe description (the host can't be had): one recorded probe of
// a snapshot with its name, class, the metadata of its events, control objects and leak records, its
// payload metrics, and what it recorded (events, control objects, leaks).
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.structures.PayloadMetric;
import com.zendeno.agent.probe.structures.SpecialEventMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProbeInfo {
    private String name = "";
    private String className = "";
    private String key = "";
    private SpecialEventMeta eventMetaData = new SpecialEventMeta(null, null, null, null, null);
    private List<SpecialEventMeta.Column> additionalControlObjectData = Collections.emptyList();
    private List<SpecialEventMeta> specialEventMetaData = Collections.emptyList();
    private List<String> sumNames = Collections.emptyList();
    private List<PayloadMetric> additionalPayloadMetrics = Collections.emptyList();
    private boolean events;
    private boolean controlObjects;
    private boolean leaks;

    public ProbeInfo() {
    }

    /**
     * [key] is the name the probe's data is kept under (jdbc, a custom probe class, script.x),
     * [name] the probe's own name (the script name of a script probe, else ""), [className] its class.
     */
    public ProbeInfo(String key, String name, String className, SpecialEventMeta eventMetaData,
                     List<SpecialEventMeta.Column> additionalControlObjectData, List<SpecialEventMeta> specialEventMetaData,
                     List<String> sumNames, List<PayloadMetric> additionalPayloadMetrics,
                     boolean events, boolean controlObjects, boolean leaks) {
        this.key = key;
        this.name = name == null ? "" : name;
        this.className = className == null ? "" : className;
        this.eventMetaData = eventMetaData;
        this.additionalControlObjectData = additionalControlObjectData;
        this.specialEventMetaData = specialEventMetaData;
        this.sumNames = sumNames;
        this.additionalPayloadMetrics = additionalPayloadMetrics;
        this.events = events;
        this.controlObjects = controlObjects;
        this.leaks = leaks;
    }

    /** The probe's own name: the name of a script probe, else "". */
    public String getName() { return name; }

    /** The key of the probe's data: jdbc, socket, a custom probe class, script.name. */
    public String name() { return key; }
    public String kind() { return key; }
    /** The probe identifier, the same as the key. */
    public String getId() { return key; }

    /** The probe class: builtin.XxxProbe, a custom probe class, or the class of a script probe. */
    public String getClassName() { return className; }

    /** A telemetry the probe records: kind 0 starts a family of lines named after it. */
    public static final class TelemetryName {
        private final int kind;
        private final String name;
        public TelemetryName(int kind, String name) { this.kind = kind; this.name = name; }
        public int getKind() { return kind; }
        public String getName() { return name; }
    }

    private List<TelemetryName> telemetries = Collections.emptyList();

    /** The telemetries the probe records, in the order of its saved telemetry data. */
    public List<TelemetryName> getTelemetries() { return telemetries; }
    public void setTelemetries(List<TelemetryName> telemetries) { this.telemetries = telemetries; }

    public SpecialEventMeta getEventMetaData() { return eventMetaData; }
    public List<SpecialEventMeta.Column> getAdditionalControlObjectData() { return additionalControlObjectData; }
    /** One entry (the leak record columns) when the probe recorded leaks, else empty. */
    public List<SpecialEventMeta> getSpecialEventMetaData() { return specialEventMetaData; }
    public List<String> getSumNames() { return sumNames; }
    public List<PayloadMetric> getAdditionalPayloadMetrics() { return additionalPayloadMetrics; }

    public List<String> payloadMetricNames() {
        List<String> names = new ArrayList<>();
        for (PayloadMetric metric : additionalPayloadMetrics) {
            names.add(metric.getName());
        }
        return names;
    }

    public boolean hasEvents() { return events; }
    public boolean hasControlObjects() { return controlObjects; }
    public boolean hasLeaks() { return leaks; }
}
