// Stand-in for the profiler host's registry entry stream (the host can't be had).
package com.zendeno.core.data.source.stream;

import com.zendeno.core.model.RecordedEntry;

import java.util.stream.Stream;

public class EntryStream {
    private final Stream<RecordedEntry> stream;

    public EntryStream(Stream<RecordedEntry> stream) {
        this.stream = stream;
    }

    public Stream<RecordedEntry> stream() {
        return stream;
    }
}
