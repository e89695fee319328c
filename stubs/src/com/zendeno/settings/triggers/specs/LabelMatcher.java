// Stand-in for the host's trigger rules (the host can't be had): a rule spec that matches the probe a
// method trigger starts, by its label.
package com.zendeno.settings.triggers.specs;

public class LabelMatcher {
    private final String label;

    public LabelMatcher(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
