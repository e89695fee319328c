// Stand-in for the host's trigger rules (the host can't be had): a rule spec that matches the method
// recordings (cpu, allocations, complexity) that a method trigger starts.
package com.zendeno.settings.triggers.specs;

import java.util.EnumSet;
import java.util.Set;

public class KindMatcher {
    private final Set<MethodTriggerKind> kinds;

    public KindMatcher(Set<MethodTriggerKind> kinds) {
        this.kinds = kinds.isEmpty() ? EnumSet.noneOf(MethodTriggerKind.class) : EnumSet.copyOf(kinds);
    }

    public boolean matchesKind(MethodTriggerKind kind) {
        return kinds.contains(kind);
    }
}
