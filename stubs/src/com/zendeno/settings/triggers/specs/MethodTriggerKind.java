// Stand-in for the host's trigger model (the host can't be had): the method recordings (cpu,
// allocations, complexity) that a recording action starts or stops.
package com.zendeno.settings.triggers.specs;

public enum MethodTriggerKind {
    CPU,
    ALLOCATIONS,
    COMPLEXITY
}
