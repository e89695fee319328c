// Stand-in for the profiler host's script environment (the host can't be had): extra class path
// entries that scripts may use, besides the server's own class path.
package com.zendeno.script.compiler;

import java.util.ArrayList;
import java.util.List;

public class ScriptEnvironment {
    private final List<String> classPath;

    public ScriptEnvironment(List<String> classPath) {
        this.classPath = new ArrayList<>(classPath);
    }

    public ScriptEnvironment() {
        this(new ArrayList<>());
    }

    public List<String> getClassPath() { return classPath; }
}
