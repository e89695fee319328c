// Stand-in for the host's trigger rules (the host can't be had): the recordings that a method trigger
// scopes to its method: the method, the specs of what its start actions record and the actions.
package com.zendeno.settings.triggers.rules;

import com.zendeno.shared.model.MethodReference;

import java.util.List;

public class MethodRule {
    private final MethodReference method;
    private final List<Object> specs;
    private final List<Object> actions;

    public MethodRule(MethodReference method, List<Object> specs, List<Object> actions) {
        this.method = method;
        this.specs = specs;
        this.actions = actions;
    }

    public MethodReference getMethod() { return method; }
    public List<Object> getSpecs() { return specs; }
    public List<Object> getActions() { return actions; }
}
