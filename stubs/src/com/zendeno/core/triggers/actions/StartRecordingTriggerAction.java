// Stand-in for the host's trigger model (the host can't be had): starts the method recordings of
// the given kinds.
package com.zendeno.core.triggers.actions;

import com.zendeno.core.triggers.TriggerAction;
import com.zendeno.settings.triggers.specs.MethodTriggerKind;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class StartRecordingTriggerAction extends TriggerAction {
    private final Set<MethodTriggerKind> kinds;
    private final Set<String> probes;

    public StartRecordingTriggerAction(Set<MethodTriggerKind> kinds, Set<String> probes) {
        this.kinds = kinds.isEmpty() ? EnumSet.noneOf(MethodTriggerKind.class) : EnumSet.copyOf(kinds);
        this.probes = new LinkedHashSet<>(probes);
    }

    public Set<MethodTriggerKind> getKinds() { return kinds; }
    public Set<String> getProbes() { return probes; }
}
