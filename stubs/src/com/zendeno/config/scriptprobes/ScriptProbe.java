// Stand-in for the host's recording configuration (the host can't be had): a probe declared by scripts on
// intercepted methods.
package com.zendeno.config.scriptprobes;

import java.util.ArrayList;
import java.util.List;

public class ScriptProbe {
    private String name;
    private String description = "";
    private boolean annotatePayloads;
    private List<ScriptProbeMethod> methods = new ArrayList<>();

    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    public void setDescription(String description) { this.description = description; }
    public String getDescription() { return description; }
    public void setAnnotatePayloads(boolean annotatePayloads) { this.annotatePayloads = annotatePayloads; }
    public void setMethods(List<ScriptProbeMethod> methods) { this.methods = new ArrayList<>(methods); }
    public List<ScriptProbeMethod> getMethods() { return methods; }
}
