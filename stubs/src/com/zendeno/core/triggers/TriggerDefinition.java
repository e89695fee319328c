// Stand-in for the host's trigger model (the host can't be had): a trigger (the event) with the
// actions it runs, in order.
package com.zendeno.core.triggers;

import java.util.ArrayList;
import java.util.List;

public abstract class TriggerDefinition {
    private final List<TriggerAction> actions = new ArrayList<>();

    /** The mutable list of actions, run in order when the trigger fires. */
    public List<TriggerAction> getActions() {
        return actions;
    }
}
