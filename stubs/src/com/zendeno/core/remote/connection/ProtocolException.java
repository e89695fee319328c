// Stand-in for the profiler host's protocol failure (the host can't be had): the agent connection
// could not be made or broke down.
package com.zendeno.core.remote.connection;

import java.io.IOException;

public class ProtocolException extends IOException {
    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
