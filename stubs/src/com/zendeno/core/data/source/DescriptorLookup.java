// Stand-in for the profiler host's descriptor lookup (the host can't be had): the method descriptor
// behind a method id.
package com.zendeno.core.data.source;

import com.zendeno.core.model.ClassInfo;

public interface DescriptorLookup {
    ClassInfo getMethodDesc(long id);
}
