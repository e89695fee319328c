// Stand-in for the host's trigger model (the host can't be had): one action that a trigger runs when
// it fires. The stand-in agent connection runs the actions; the model itself only holds them.
package com.zendeno.core.triggers;

public abstract class TriggerAction {
    /** The action's name as the trigger descriptions show it. */
    public String getTypeName() {
        return getClass().getSimpleName().replace("TriggerAction", "");
    }

    @Override
    public String toString() {
        return getTypeName();
    }
}
