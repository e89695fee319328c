// Stand-in for the profiler host's container node of a thread dump tree (the host can't be had): a
// thread container (virtual threads), a thread group, or the platform threads of a dump with
// containers.
package com.zendeno.core.i.b;

import java.util.List;

public class ThreadGroupNode implements DumpNode {
    public enum Kind { CONTAINER, THREAD_GROUP, PLATFORM_THREADS }

    private final Kind kind;
    private final String name;
    private final int threadCount;
    private final List<DumpNode> children;

    public ThreadGroupNode(Kind kind, String name, int threadCount, List<DumpNode> children) {
        this.kind = kind;
        this.name = name;
        this.threadCount = threadCount;
        this.children = children;
    }

    public Kind getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public List<DumpNode> getChildren() {
        return children;
    }
}
