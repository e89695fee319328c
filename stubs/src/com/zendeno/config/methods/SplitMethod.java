// Stand-in for the host's recording configuration (the host can't be had): a method below which the call tree is
// split by the string its script returns.
package com.zendeno.config.methods;

public class SplitMethod extends MethodProbe {
    @Override
    public Class<?> getScriptReturnType() { return String.class; }
}
