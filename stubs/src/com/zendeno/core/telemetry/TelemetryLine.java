// Stand-in for the profiler host's telemetry line (the host can't be had): one named series of a
// telemetry with its display label and samples.
package com.zendeno.core.telemetry;

public class TelemetryLine {
    /** A display label. */
    public static final class Label {
        private final String text;

        Label(String text) {
            this.text = text;
        }

        public String text() {
            return text;
        }
    }

    private final String name;
    private final Label label;
    private final TelemetryData data = new TelemetryData();

    public TelemetryLine(String name, String label) {
        this.name = name;
        this.label = new Label(label == null ? "" : label);
    }

    public String name() {
        return name;
    }

    public Label label() {
        return label;
    }

    public TelemetryData data() {
        return data;
    }

    public TelemetryData getData() {
        return data;
    }
}
