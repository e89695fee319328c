// Stand-in for the profiler host's transfer phases of the container attach (the host can't be had).
package com.zendeno.attach.container.download;

public enum TransferProgress {
    /** The attach helper package is fetched to this machine. */
    DOWNLOAD,
    /** The attach helper package is copied into the container. */
    COPY
}
