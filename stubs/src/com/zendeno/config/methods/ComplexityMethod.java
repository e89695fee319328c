// Stand-in for the host's recording configuration (the host can't be had): a method whose invocation time is
// recorded against the input size (a long) its script returns.
package com.zendeno.config.methods;

public class ComplexityMethod extends MethodProbe {
    @Override
    public Class<?> getScriptReturnType() { return long.class; }
}
