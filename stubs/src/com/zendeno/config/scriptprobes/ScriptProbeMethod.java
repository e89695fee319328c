// Stand-in for the host's recording configuration (the host can't be had): a method intercepted by a script
// probe; its script returns the payload string.
package com.zendeno.config.scriptprobes;

import com.zendeno.config.methods.MethodProbe;

public class ScriptProbeMethod extends MethodProbe {
    @Override
    public Class<?> getScriptReturnType() { return String.class; }
}
