// Stand-in for the profiler host's heap engine (the host can't be had): the references into
// (referrers) or out of (references) an object set, grouped by the class of the other side or by
// the reference name. referencedCount counts the distinct referenced objects of a group's
// references, instanceCount the distinct referring objects.
package com.zendeno.core.comm.data.mergedrefs;

import com.zendeno.core.comm.DumpSource;
import com.zendeno.core.model.ClassDescriptor;
import com.zendeno.core.model.StyledName;

import java.util.List;

public class MergedReferences {
    public static class Entry {
        private final ClassDescriptor definingClass;
        private final String name;
        private final long referencedCount;
        private final long instanceCount;

        public Entry(ClassDescriptor definingClass, String name, long referencedCount, long instanceCount) {
            this.definingClass = definingClass;
            this.name = name;
            this.referencedCount = referencedCount;
            this.instanceCount = instanceCount;
        }

        /** The class of the group's objects on the other side; null for groups by reference name. */
        public ClassDescriptor getDefiningClassDesc(Object classSource) { return definingClass; }

        public StyledName getNameWithStyle(Object classSource, Object nameSource, DumpSource threads) {
            return new StyledName(name);
        }

        public long referencedCount() { return referencedCount; }
        public long instanceCount() { return instanceCount; }
    }

    private final List<Entry> entries;

    public MergedReferences(List<Entry> entries) { this.entries = entries; }

    public List<Entry> entries() { return entries; }
}
