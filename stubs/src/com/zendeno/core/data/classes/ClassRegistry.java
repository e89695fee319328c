// Stand-in for the profiler host's class registry (the host can't be had): the classes and methods
// that the method ids of call tree nodes stand for.
package com.zendeno.core.data.classes;

import com.zendeno.core.analysis.AnalysisSettings;
import com.zendeno.core.data.source.DescriptorLookup;
import com.zendeno.core.data.source.stream.EntryStream;
import com.zendeno.core.model.ClassDescriptor;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.RecordedEntry;
import com.zendeno.core.model.SessionState;

import java.util.function.Consumer;
import java.util.function.Predicate;

public interface ClassRegistry extends NameTranslator, ClassResolver, DescriptorLookup {
    SessionState getCurrentState();
    ClassDescriptor getClassDesc(long id);
    ClassInfo getMethodDesc(long id);
    ClassDescriptor findClassDesc(Predicate<ClassDescriptor> predicate);
    ClassInfo findMethodDesc(Predicate<ClassInfo> predicate);
    EntryStream entries();
    ClassDescriptor loadClassDesc(long id);
    RecordedEntry getEntry(long id);
    void forEachEntry(Consumer<RecordedEntry> consumer);
    ClassInfo loadMethodDesc(long id);

    /** The method behind [methodId], null for unknown ids (such as 0, the root). */
    default ClassInfo lookup(long methodId) {
        return getMethodDesc(methodId);
    }

    default ClassInfo findClass(long methodId) {
        return getMethodDesc(methodId);
    }

    @Override
    default ClassInfo resolve(long methodId) {
        return getMethodDesc(methodId);
    }

    default AnalysisSettings defaultSettings() {
        return new AnalysisSettings();
    }
}
