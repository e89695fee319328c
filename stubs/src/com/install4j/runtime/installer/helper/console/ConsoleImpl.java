// Stand-in for the installer runtime's console (the installer runtime can't be had): prints to the
// process console, errors to standard error.
package com.install4j.runtime.installer.helper.console;

import com.install4j.api.screens.MessageStatus;

public class ConsoleImpl {
    private static final ConsoleImpl instance = new ConsoleImpl();

    public static ConsoleImpl getInstance() {
        return instance;
    }

    public void println(String text, MessageStatus status) {
        (status == MessageStatus.ERROR ? System.err : System.out).println(text);
    }
}
