// Stand-in for the profiler host's name translator (the host can't be had): translates raw frame
// names (e.g. of script frames) into readable names.
package com.zendeno.core.data.classes;

import com.zendeno.core.comm.format.FrameFormatter;

import java.util.List;

public interface NameTranslator {
    /** The readable form of [name], or null when there is none. */
    String formatName(String name, FrameFormatter formatter);

    /** The readable names known for [name]. */
    List<?> getNames(String name);
}
