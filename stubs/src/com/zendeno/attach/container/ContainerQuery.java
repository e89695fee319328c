// Stand-in for the profiler host's container engine queries (the host can't be had).
package com.zendeno.attach.container;

public enum ContainerQuery {
    /** The running containers with their ids and names. */
    CONTAINERS
}
