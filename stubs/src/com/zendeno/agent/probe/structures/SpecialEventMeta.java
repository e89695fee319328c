// Stand-in for the profiler host's probe event metadata (the host can't be had): the columns of a
// probe's events, the labels of its event types (0 to 2 fixed, custom ones from 10), its measurement
// mode and the labels of its sum names.
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.event.RecordingMode;

import java.util.Collections;
import java.util.List;

public class SpecialEventMeta {
    /** A named column with its value kind. */
    public static class Column {
        private final String name;
        private final FieldKind kind;

        public Column(String name, FieldKind kind) {
            this.name = name;
            this.kind = kind;
        }

        public String name() { return name; }
        public String getName() { return name; }
        public FieldKind kind() { return kind; }
        public FieldKind getKind() { return kind; }
    }

    private final List<Column> columns;
    private final List<String> typeNames;
    private final List<String> customTypeNames;
    private final RecordingMode recordingMode;
    private final List<String> sumNameLabels;

    public SpecialEventMeta(List<Column> columns, List<String> typeNames, List<String> customTypeNames,
                            RecordingMode recordingMode, List<String> sumNameLabels) {
        this.columns = columns == null ? Collections.emptyList() : columns;
        this.typeNames = typeNames == null ? Collections.emptyList() : typeNames;
        this.customTypeNames = customTypeNames == null ? Collections.emptyList() : customTypeNames;
        this.recordingMode = recordingMode == null ? RecordingMode.DURATION : recordingMode;
        this.sumNameLabels = sumNameLabels == null ? Collections.emptyList() : sumNameLabels;
    }

    public List<Column> columns() { return columns; }
    public List<Column> getColumns() { return columns; }

    /** The label of an event type: 0 to 2 from the fixed labels, 10 and up from the custom ones, else "type N". */
    public String typeName(int type) {
        String label = null;
        if (type >= 0 && type < typeNames.size()) {
            label = typeNames.get(type);
        } else if (type >= 10 && type - 10 < customTypeNames.size()) {
            label = customTypeNames.get(type - 10);
        }
        return label == null || label.isEmpty() ? "type " + type : label;
    }

    public String labelForType1() { return typeName(1); }
    public String labelForType2() { return typeName(2); }
    public List<String> customTypeNames() { return customTypeNames; }

    public RecordingMode measurementKind() { return recordingMode; }
    public RecordingMode getRecordingMode() { return recordingMode; }

    public List<String> getSumNameLabels() { return sumNameLabels; }
}
