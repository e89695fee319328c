// Stand-in for the host's recording configuration (the host can't be had): a method with a script that runs on
// each invocation (split key, complexity input size or probe payload). The script code is kept in
// the settings label.
package com.zendeno.config.methods;

public abstract class MethodProbe implements MethodSpec {
    /** The label (the script code) and the enabled flag of one entry. */
    public static class Settings {
        private String label;
        private boolean enabled;

        public void setLabel(String label) { this.label = label; }
        public String getLabel() { return label; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public boolean isEnabled() { return enabled; }
    }

    private final Settings settings = new Settings();
    private String className;
    private String methodName;
    private String signature;

    public Settings getSettings() { return settings; }
    @Override public void setClassName(String className) { this.className = className; }
    @Override public String getClassName() { return className; }
    @Override public void setMethodName(String methodName) { this.methodName = methodName; }
    @Override public String getMethodName() { return methodName; }
    @Override public void setSignature(String signature) { this.signature = signature; }
    @Override public String getSignature() { return signature; }

    /** The Java type the script returns. */
    public abstract Class<?> getScriptReturnType();
}
