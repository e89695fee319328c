// Stand-in for the host's script compile mode (the host can't be had): how the scripts of a
// recording configuration are compiled.
package com.ejt.codeeditor.compiler;

public enum ScriptCompileMode {
    /** Compile every script into class files of the compile directory. */
    STANDARD
}
