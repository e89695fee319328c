// Stand-in for the profiler host's stack text helper (the host can't be had): the frame lines of a
// text stack trace.
package com.zendeno.core.i.b;

import java.util.ArrayList;
import java.util.List;

public final class StackFrames {
    private StackFrames() {
    }

    /** The non-blank lines of [trace], trimmed, without the "at " prefix of frames. */
    public static List<String> of(List<String> trace) {
        List<String> frames = new ArrayList<>();
        for (String line : trace) {
            String s = line.trim();
            if (!s.isEmpty()) {
                frames.add(s.startsWith("at ") ? s.substring(3) : s);
            }
        }
        return frames;
    }
}
