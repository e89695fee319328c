// Stand-in for the host's trigger model (the host can't be had): fires when a method is entered.
package com.zendeno.core.triggers.types;

import com.zendeno.core.triggers.TriggerAction;
import com.zendeno.core.triggers.TriggerDefinition;
import com.zendeno.shared.model.MethodReference;

import java.util.List;

public class MethodInvocationTrigger extends TriggerDefinition {
    private final MethodReference method;

    public MethodInvocationTrigger(MethodReference method, List<? extends TriggerAction> actions) {
        this.method = method;
        getActions().addAll(actions);
    }

    public MethodReference getMethod() {
        return method;
    }
}
