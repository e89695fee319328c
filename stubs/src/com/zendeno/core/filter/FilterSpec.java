// Stand-in for the profiler host's class filter specification (the host can't be had): the
// package filters of a recording configuration, applied to call trees at analysis time.
package com.zendeno.core.filter;

import com.zendeno.config.filters.FilterEntry;
import com.zendeno.config.filters.FilterType;
import com.zendeno.core.calltree.methods.MethodRef;

import java.util.ArrayList;
import java.util.List;

public class FilterSpec {
    private final List<FilterEntry> classFilters;

    public FilterSpec(List<? extends FilterEntry> classFilters) {
        this.classFilters = classFilters == null ? new ArrayList<>() : new ArrayList<>(classFilters);
    }

    /** True when frames of [className] are left out: it falls under an excluding entry. */
    public boolean isExcluded(String className) {
        if (className == null) return false;
        for (FilterEntry entry : classFilters) {
            if (entry.getType() == FilterType.EXCLUDE && entry.matches(className)) return true;
        }
        return false;
    }

    /** The excluding entries as method references (every method of the package or class). */
    public List<MethodRef> excludedMethods() {
        List<MethodRef> result = new ArrayList<>();
        for (FilterEntry entry : classFilters) {
            if (entry.getType() != FilterType.EXCLUDE) continue;
            String value = entry.getValue();
            result.add(new MethodRef(value, null));
            result.add(new MethodRef(value.endsWith(".") ? value + "*" : value + ".*", null));
        }
        return result;
    }
}
