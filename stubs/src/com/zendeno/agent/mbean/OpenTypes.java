// Stand-in for the profiler host's open type helper (the host can't be had): the open type an MBean
// attribute's descriptor names (the JMX "openType" field).
package com.zendeno.agent.mbean;

import javax.management.Descriptor;
import javax.management.openmbean.OpenType;

public final class OpenTypes {
    private OpenTypes() {
    }

    /** The descriptor's openType, or an IllegalArgumentException when it has none. */
    public static OpenType<?> fromDescriptor(Descriptor descriptor) {
        Object type = descriptor == null ? null : descriptor.getFieldValue("openType");
        if (type instanceof OpenType<?> openType) {
            return openType;
        }
        throw new IllegalArgumentException("no open type in " + descriptor);
    }
}
