// Stand-in for the profiler host's saved composite value (the host can't be had): the values of an
// open-type composite in the order of its type's (sorted) keys.
package com.zendeno.agent.mbean;

import javax.management.openmbean.CompositeType;

public class CompositeValue {
    private final CompositeType compositeType;
    private final Object[] values;

    public CompositeValue(CompositeType compositeType, Object[] values) {
        this.compositeType = compositeType;
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    public CompositeType compositeType() {
        return compositeType;
    }
}
