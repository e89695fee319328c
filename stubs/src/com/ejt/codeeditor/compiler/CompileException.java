// Stand-in for the profiler host's script compile error (the host can't be had): the message is the
// compiler output, one "line N: message" entry per error, N counted in the script text.
package com.ejt.codeeditor.compiler;

public class CompileException extends Exception {
    public CompileException(String message) {
        super(message);
    }
}
