// Stand-in for the host's allocation tree recording type (the host can't be had): which allocated
// objects the allocation call tree counts.
package com.zendeno.core.config.session.alloc;

import com.ejt.framework.util.StringEnum;

public enum AllocTreeRecordingType implements StringEnum<AllocTreeRecordingType> {
    /** Objects that are still alive. */
    LIVE("live"),
    /** Objects that were garbage collected. */
    GC("gc"),
    /** All allocated objects. */
    ALL("all");

    private final String stringValue;

    AllocTreeRecordingType(String stringValue) {
        this.stringValue = stringValue;
    }

    @Override
    public String getStringValue() {
        return stringValue;
    }
}
