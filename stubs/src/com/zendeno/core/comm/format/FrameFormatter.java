// Stand-in for the profiler host's stack frame formatter (the host can't be had): formats frames and
// joins them into one line.
package com.zendeno.core.comm.format;

public interface FrameFormatter {
    String format(FormatFrame frame);

    /** Appends [frame] at [depth]; false stops further frames. */
    boolean appendFrame(StringBuilder builder, String frame, int depth, boolean verbose, boolean compact);

    boolean isOmitted();
}
