// Stand-in for the profiler host's heap engine (the host can't be had): a filter of an object set by
// the value at the end of a field path (null check, string comparison, value range) or by a filter
// script run on the objects the path leads to.
package com.zendeno.core.comm.heap.filter;

import com.zendeno.agent.scripts.HeapObjectFilterScript;
import com.zendeno.core.comm.heap.FilterOperator;
import com.zendeno.core.heap.FieldPathStep;

import java.util.List;

public class FilterCriteria {
    public enum Kind { NULL, STRING, RANGE, SCRIPT }

    public final Kind kind;
    public final int baseSet;
    public final List<FieldPathStep> path;
    public final FilterOperator operator;
    public final String value;
    public final boolean ignoreCase;
    public final Object from;
    public final Object to;
    public final HeapObjectFilterScript script;
    public final Object payload;

    private FilterCriteria(Kind kind, int baseSet, List<FieldPathStep> path, FilterOperator operator, String value,
                           boolean ignoreCase, Object from, Object to, HeapObjectFilterScript script, Object payload) {
        this.kind = kind;
        this.baseSet = baseSet;
        this.path = path;
        this.operator = operator;
        this.value = value;
        this.ignoreCase = ignoreCase;
        this.from = from;
        this.to = to;
        this.script = script;
        this.payload = payload;
    }

    public static FilterCriteria createNullFilter(int baseSet, List<FieldPathStep> path, FilterOperator operator) {
        return new FilterCriteria(Kind.NULL, baseSet, path, operator, null, false, null, null, null, null);
    }

    public static FilterCriteria createStringFilter(int baseSet, List<FieldPathStep> path, FilterOperator operator,
                                                    String value, boolean ignoreCase) {
        return new FilterCriteria(Kind.STRING, baseSet, path, operator, value, ignoreCase, null, null, null, null);
    }

    /** Inclusive range; from and to are boxed values of the field's primitive type. */
    public static FilterCriteria createRangeFilter(int baseSet, List<FieldPathStep> path, Object from, Object to) {
        return new FilterCriteria(Kind.RANGE, baseSet, path, null, null, false, from, to, null, null);
    }

    public static FilterCriteria create(int baseSet, List<FieldPathStep> path, HeapObjectFilterScript script, Object payload) {
        return new FilterCriteria(Kind.SCRIPT, baseSet, path, null, null, false, null, null, script, payload);
    }
}
