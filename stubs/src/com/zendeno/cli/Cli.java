// Stand-in for the profiler host's command line client (the host can't be had): process listing.
package com.zendeno.cli;

import com.zendeno.attach.AgentProcess;
import com.zendeno.attach.AttachOptions;
import com.zendeno.attach.ProcessQuery;

import java.util.List;

public final class Cli {
    private Cli() {
    }

    public static List<AgentProcess> list(ProcessQuery.Scope scope) {
        switch (scope) {
            case LOCAL:
                return JvmLister.list(AttachOptions.Mode.DEFAULT);
            default:
                throw new IllegalArgumentException("Unsupported scope " + scope);
        }
    }
}
