// Stand-in for the profiler host's snapshot settings (the host can't be had): the part scripts need,
// the script environment.
package com.zendeno.script.compiler;

public class ScriptSettings {
    private final ScriptEnvironment scriptEnvironment;

    public ScriptSettings(ScriptEnvironment scriptEnvironment) {
        this.scriptEnvironment = scriptEnvironment;
    }

    public ScriptEnvironment scriptEnvironment() { return scriptEnvironment; }
}
