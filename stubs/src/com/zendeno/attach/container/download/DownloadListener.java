// Stand-in for the profiler host's download callback of the container attach (the host can't be
// had): progress, the path inside the container and the downloader to fetch with.
package com.zendeno.attach.container.download;

import com.install4j.runtime.installer.helper.content.Downloader;
import com.zendeno.download.DownloadSpec;

import java.io.File;

public interface DownloadListener {
    void onProgress(TransferProgress progress, long done, long total);

    /** The path inside the container that file (described by spec) is installed at; suggestedPath by default. */
    String resolveDownloadPath(String suggestedPath, File file, DownloadSpec spec);

    Downloader createDownloader();
}
