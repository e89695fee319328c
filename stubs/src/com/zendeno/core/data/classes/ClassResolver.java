// Stand-in for the profiler host's method resolver (the host can't be had): the method behind a
// method id.
package com.zendeno.core.data.classes;

import com.zendeno.core.model.ClassInfo;

public interface ClassResolver {
    ClassInfo resolve(long methodId);
}
