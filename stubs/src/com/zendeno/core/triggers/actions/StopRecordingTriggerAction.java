// Stand-in for the host's trigger model (the host can't be had): stops the method recordings of the
// given kinds.
package com.zendeno.core.triggers.actions;

import com.zendeno.core.triggers.TriggerAction;
import com.zendeno.settings.triggers.specs.MethodTriggerKind;

import java.util.EnumSet;
import java.util.Set;

public class StopRecordingTriggerAction extends TriggerAction {
    private final Set<MethodTriggerKind> kinds;

    public StopRecordingTriggerAction(Set<MethodTriggerKind> kinds) {
        this.kinds = kinds.isEmpty() ? EnumSet.noneOf(MethodTriggerKind.class) : EnumSet.copyOf(kinds);
    }

    public Set<MethodTriggerKind> getKinds() { return kinds; }
}
